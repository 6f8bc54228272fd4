/*
 * Base class for every logged event. The constructor stamps the service's current geo point as
 * CSV. getPostHeaderRow and getPostDataRow turn an event into a header list of @SerializedName
 * keys and a matching list of field values, read by reflection and cached per class in the two
 * static maps.
 */
package com.drarino.appkit;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EmEvent extends EmJsonObject {
    private static Map<Class, List<Object>> headerRows = new HashMap();
    private static Map<Class, Map<Object, Field>> reflectedFields = new HashMap();
    @SerializedName("gp")
    public String _geoPoint;

    enum EmEventPriority {
        Immediate,
        Eventual,
        Never
    }

    /**
     * The geo point is null when the service or its geo point is unavailable at construction time.
     */
    public EmEvent() {
        String geoPointCsv = null;
        if (EmKit.getInstance().getService() != null && EmKit.getInstance().getService().getGeoPoint() != null) {
            geoPointCsv = EmKit.getInstance().getService().getGeoPoint().getCsv();
        }
        this._geoPoint = geoPointCsv;
    }

    abstract EmEventPriority getEventPriority();

    /**
     * Calls getPostHeaderRow first because that call also fills reflectedFields for this class; a
     * field that throws on read adds no value.
     */
    List<Object> getPostDataRow() {
        List<Object> rows = new ArrayList();
        List<Object> headers = getPostHeaderRow();
        Map<Object, Field> fields = (Map) reflectedFields.get(getClass());
        for (Object header : headers) {
            Field field = fields.get(header);
            try {
                rows.add(field.get(this));
            } catch (Exception e) {
            }
        }
        return rows;
    }

    /**
     * Built once per class by walking from the concrete class up to Object, so subclass keys come
     * first. For EmContentShareEvent the row starts with "ac", then the EmContentEvent keys, then
     * "gp".
     */
    List<Object> getPostHeaderRow() {
        if (!headerRows.containsKey(getClass())) {
            Map<Object, Field> fields = new HashMap();
            reflectedFields.put(getClass(), fields);
            Class current = getClass();
            List<Object> rows = new ArrayList();
            while (current != null && current != Object.class) {
                for (Field field : current.getDeclaredFields()) {
                    field.setAccessible(true);
                    SerializedName annotation = field.getAnnotation(SerializedName.class);
                    if (annotation != null) {
                        fields.put(annotation.value(), field);
                        rows.add(annotation.value());
                    }
                }
                current = current.getSuperclass();
            }
            headerRows.put(getClass(), rows);
        }
        return (List) headerRows.get(getClass());
    }

    EmStream.EmStreamType getStreamType() {
        return EmStream.EmStreamType.DEV_APP;
    }

    abstract String getTopic();
}
