/*
 * Converts between a Uri and its string form for a text column, passing null through both ways so
 * a null field stores NULL and reads back null.
 */
package com.draritia.garrinix.model;

import android.net.Uri;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores a Uri as its string form.
 */
public class UriTypeConverter implements PropertyConverter<Uri, String> {
    @Override
    public Uri convertToEntityProperty(String databaseValue) {
        return databaseValue == null ? null : Uri.parse(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(Uri entityProperty) {
        return entityProperty == null ? null : entityProperty.toString();
    }
}
