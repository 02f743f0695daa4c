package com.zoho.instrument.ma;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON that carries an IFieldManager call to FieldManagerServlet and its answer back.
 * Request: {"method":"FM8","name":"setData","args":["seats",7,10]}, where method is the
 * MethodAnnotation id (each setData overload has its own, so the value type follows from it), a
 * Field is {"name":..,"type":..}, a Set of fields an array of those and a Date its epoch
 * milliseconds. Answer: a JSON array of fields for getFields, nothing for the void methods.
 */
class PayloadFormatter
{
	static byte[] compress(Method method, Object[] args) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("method", method.getAnnotation(MethodAnnotation.class).id());
		json.put("name", method.getName());
		JSONArray array = new JSONArray();
		// The proxy passes null, not an empty array, for a method without parameters.
		if(args != null)
		{
			for(Object arg : args)
			{
				array.put(toJSON(arg));
			}
		}
		json.put("args", array);
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Object toJSON(Object arg)
	{
		if(arg instanceof Field)
		{
			Field field = (Field)arg;
			return new JSONObject().put("name", field.getName()).put("type", field.getType() == null ? null : field.getType().name());
		}
		if(arg instanceof Collection)
		{
			JSONArray array = new JSONArray();
			for(Object element : (Collection)arg)
			{
				array.put(toJSON(element));
			}
			return array;
		}
		if(arg instanceof Date)
		{
			return ((Date)arg).getTime();
		}
		return arg == null ? JSONObject.NULL : arg;
	}

	/**
	 * getFields is the only method with a value; its erased return type Set stands for Set<Field>.
	 * Every other method is void and gets null.
	 */
	static Object deCompress(Class returnType, byte[] body) throws Exception
	{
		if(returnType != Set.class)
		{
			return null;
		}
		Set<Field> fields = new HashSet<Field>();
		JSONArray array = new JSONArray(new String(body, StandardCharsets.UTF_8));
		for(int i = 0; i < array.length(); i++)
		{
			JSONObject json = array.getJSONObject(i);
			fields.add(new Field(json.getString("name"), DataType.valueOf(json.getString("type"))));
		}
		return fields;
	}
}
