/*
 * Jackson serializer that writes a java.util.Date as a year-month-day JSON string, the same
 * pattern LocalDateDeserializer reads.
 */
package br.com.ixvetor.utils.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalDateSerializer extends StdSerializer<Date> {

	private static final long serialVersionUID = 1L;

	@Override
	public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// Formatting uses the default time zone, so the written day is the local calendar day; a
		// new formatter on each call avoids shared SimpleDateFormat state.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		jgen.writeString(formatter.format(value));
	}

	protected LocalDateSerializer() {
		super(Date.class);
	}
}
