/*
 * Remote field operations: reading, adding, updating and deleting field definitions, and setting a
 * field's value for an ID in one of five value types. Each method carries a distinct
 * MethodAnnotation id, FM1 to FM12, and each setData overload has an id of its own.
 */
package com.zoho.instrument.ma;

import java.util.Date;
import java.util.Set;

public interface IFieldManager {
	
	@MethodAnnotation(id="FM1")
	Set<Field> getFields();
	
	@MethodAnnotation(id="FM2")
	void addFields(Set<Field> fields);

	@MethodAnnotation(id="FM3")
	void addField(Field field);
	
	@MethodAnnotation(id="FM4")
	void updateFields(Set<Field> fields);

	@MethodAnnotation(id="FM5")
	void updateField(Field field);

	@MethodAnnotation(id="FM6")
	void deleteFields(Set<Field> fields); 
	
	@MethodAnnotation(id="FM7")
	void deleteField(Field field);

	@MethodAnnotation(id="FM8")
	void setData(String fieldName,long id,long value);

	@MethodAnnotation(id="FM9")
	void setData(String fieldName,long id,double value);

	@MethodAnnotation(id="FM10")
	void setData(String fieldName,long id,String value);

	@MethodAnnotation(id="FM11")
	void setData(String fieldName,long id,boolean value);

	@MethodAnnotation(id="FM12")
	void setData(String fieldName,long id,Date value);
}
