/*
 * Serializable holder of a disclaimer id, whose toString yields just that id as decimal text.
 */
package com.pridenor.rc2module.models;

import java.io.Serializable;

public class RC2Disclaimer implements Serializable {

    private Integer disclaimerId;

    public int getDisclaimerId() {
        return disclaimerId;
    }

    @Override
    public String toString() {
        return Integer.toString(disclaimerId);
    }
}
