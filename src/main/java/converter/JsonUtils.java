/*
 * Converts objects to JSON text and back with Jackson; both methods return null rather than
 * throwing when conversion fails.
 */
package converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils {
	
	/**
	 * A new ObjectMapper is built on every call, and a serialization failure leaves the result
	 * null.
	 */
	public static String jsonString(Object o){
		String returnjsonString = null;
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			returnjsonString = mapper.writeValueAsString(o);
		} catch (JsonProcessingException e) {
		}
		return returnjsonString;
	}
	
	/**
	 * All three caught exception types end in a null return, so callers must check the value
	 * before using it.
	 */
	public static <T> T stringObject(String s,Class<T> classType){
		T returnClass = null;
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			returnClass = mapper.readValue(s,classType);
		} catch (JsonParseException e) {
		} catch (JsonMappingException e) {
		} catch (IOException e) {
		}
		return returnClass;
	}
	
}
