/*
 * Holds a nullable Long measurement together with a sampled flag.
 */
package com.zoho.instrument;

public class PayLoadValue {
    Long value;
    boolean isSampled;

    /**
     * Leaves isSampled at its default of false.
     */
    public PayLoadValue(Long value) {
        this.value = value;
    }

    public PayLoadValue(Long value, boolean isSampled){
        this.value = value;
        this.isSampled = isSampled;
    }

    public Long getValue() {
        return value;
    }

    /**
     * The value as sampling reads it; 0 when unset.
     */
    public Long getRequestValue() {
        // A null value reads as 0.
        return value == null ? 0L : value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public boolean isSampled() {
        return isSampled;
    }

    public void setSampled(boolean sampled) {
        isSampled = sampled;
    }
}
