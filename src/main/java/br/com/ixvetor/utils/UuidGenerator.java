/*
 * Lazily creates and caches one time-based UUID generator keyed to a network interface address of
 * the device, and every later call reuses it.
 */
package br.com.ixvetor.utils;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;

public class UuidGenerator {
    private static TimeBasedGenerator generator;

    public static TimeBasedGenerator getInstance() {
        if (generator == null)
            generator = Generators.timeBasedGenerator(EthernetAddress.fromInterface());
        return generator;
    }
}
