/*
 * Maps string keys to ordered lists of values. Callers append, replace or read the first value,
 * the last value or the whole list, with an unchecked cast to whatever type they expect. The
 * backing map is concurrent, but each list is a plain LinkedList made on first write. get and all
 * hand out the live lists and the live map, so changes made through them show up here.
 */
package com.dalrabex.engine.util;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiValueMap {

    private final Map<String, List<Object>> targetMap;

    public MultiValueMap(){
        targetMap = new ConcurrentHashMap<>();
    }

    public void put(String key, Object value){
        // This is a separate get then put, not an atomic step. Two threads adding to a new key at
        // the same moment can each create a list, and the second put replaces the first.
        List<Object> values = targetMap.get(key);
        if(values == null){
            values = new LinkedList<>();
            targetMap.put(key, values);
        }
        values.add(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getFirst(String key){
        List<Object> values = targetMap.get(key);
        return values!=null && !values.isEmpty()? (T)values.get(0):null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getLast(String key){
        List<Object> values = targetMap.get(key);
        return values!=null && !values.isEmpty()? (T)values.get(values.size()-1):null;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> get(String key){
        // An unknown key returns null, not an empty list.
        return (List<T>)targetMap.get(key);
    }

    public <T> void putAll(String key, List<T> values){
        List<Object> _values = targetMap.get(key);
        if(_values == null){
            _values = new LinkedList<>();
            targetMap.put(key, _values);
        }
        _values.addAll(values);
    }

    /**
     * This replaces all of the key's values with the single given one; an existing list is cleared
     * and reused.
     */
    public <T> void set(String key, T value){
        List<Object> values = targetMap.get(key);
        if(values == null){
            values = new LinkedList<>();
            targetMap.put(key,values);
        }
        values.clear();
        values.add(value);
    }

    public Map<String, List<Object>> all(){
        return targetMap;
    }

    public boolean contains(String key){
        return targetMap.containsKey(key);
    }

    /**
     * Unlike set, this removes the key itself, so contains then returns false.
     */
    public void clear(String key){
        targetMap.remove(key);
    }

    /**
     * Drops keys whose lists became empty.
     */
    public void cleanup(){
        // ConcurrentHashMap.forEach allows removal during iteration without
        // ConcurrentModificationException.
        targetMap.forEach((s, objects) -> {
            if(objects == null || objects.size()==0) {
                targetMap.remove(s);
            }
        });
    }
}
