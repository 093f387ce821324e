/*
 * Turns a JSON string into a java.util.Date by trying a list of patterns in turn and returning the
 * first one that parses.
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

/**
 * Reads the date-time that LocalDateTimeSerializer writes ("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); a value without
 * milliseconds or offset is read as local time.
 */
public class LocalDateTimeDeserializer extends StdDeserializer<Date> {

	private static final long serialVersionUID = 1L;

	/**
	 * The longest patterns come first because SimpleDateFormat.parse accepts a matching prefix and
	 * ignores the rest; with the seconds-only pattern first, a value with milliseconds and offset
	 * would parse with both dropped.
	 */
	private static final String[] FORMATOS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

	@Override
	public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

		String data = jp.readValueAs(String.class);

		for (String formato : FORMATOS) {
			try {
				return new SimpleDateFormat(formato, Locale.US).parse(data);
			} catch (ParseException e) {
				// Tenta o próximo formato
			}
		}

		// Null when no pattern fits.
		return null;
	}

	protected LocalDateTimeDeserializer() {
		super(Date.class);
	}

}
