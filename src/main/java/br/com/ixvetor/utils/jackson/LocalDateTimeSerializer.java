/*
 * Jackson serializer that writes a java.util.Date as a JSON string with the date, the time to the
 * millisecond and a numeric zone offset.
 */
package br.com.ixvetor.utils.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalDateTimeSerializer extends StdSerializer<Date> {

	private static final long serialVersionUID = 1L;

	@Override
	public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// A null value leaves the method without writing anything.
		if (value == null) {
			return;
		}
		// The Z letter writes the default time zone's offset as a sign and four digits, such as
		// -0300, with no colon.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		jgen.writeString(formatter.format(value));
	}

	protected LocalDateTimeSerializer() {
		super(Date.class);
	}

}
