package com.pridenor.rc2module.util;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * Help us serialize a sparse array.
 *
 * @param <E> Data type for sparse array
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {
}
