/*
 * Jackson deserializer that reads a JSON string in year-month-day form into a java.util.Date at
 * the start of that day in the default time zone, and returns null when the text does not fit the
 * pattern.
 */
package br.com.ixvetor.utils.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalDateDeserializer extends StdDeserializer<Date> {

	private static final long serialVersionUID = 1L;

	@Override
	public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

		// A new formatter on each call, because SimpleDateFormat keeps mutable state between uses;
		// Locale.US fixes the symbols it uses.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String data = jp.readValueAs(String.class);

		try {
			return formatter.parse(data);
		} catch (ParseException e) {
			// Data em formato inválido é tratada como ausente
		}

		return null;
	}

	protected LocalDateDeserializer() {
		super(Date.class);
	}

}
