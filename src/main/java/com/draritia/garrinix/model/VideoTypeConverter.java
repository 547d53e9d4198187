/*
 * Converts Video.Type to and from the TYPE column's TEXT, writing the enum's value field and
 * reading through Video.Type.get; the Object overloads cast and delegate.
 */
package com.draritia.garrinix.model;

public class VideoTypeConverter {
	public Object convertToDatabaseValue(Object entityProperty) {
		return convertToDatabaseValue((Video.Type)entityProperty);
	}

	public Object convertToEntityProperty(Object databaseValue) {
		return convertToEntityProperty((String)databaseValue);
	}

	public String convertToDatabaseValue(Video.Type entityProperty) {
		return entityProperty.value;
	}

	public Video.Type convertToEntityProperty(String databaseValue) {
		return Video.Type.get(databaseValue);
	}

}
