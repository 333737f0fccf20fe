// Stand-in for the repository model's base of composed property values: a read-only flag and copying from another value.
package com.hp.systinet.repository.sdm.properties.support;

public abstract class ComposedSinglePropertyValueTemplate<T> {

    private boolean readonly;

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * Refuses a change to a read-only value.
     *
     * @throws UnsupportedOperationException if this value is read-only
     */
    protected void checkReadwrite() {
        if (readonly) {
            throw new UnsupportedOperationException("Read-only value " + getClass().getName() + " cannot be changed");
        }
    }

    /**
     * Copies the content of another value into this one.
     */
    public void copyFrom(T otherValue) {
        copyValueFrom(otherValue);
    }

    protected abstract void copyValueFrom(T otherValue);

    public String toString() {
        return "    readonly = " + readonly;
    }
}
