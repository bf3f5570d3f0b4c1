/*
 * Wraps any payload as data.attributes for Jackson; the public fields and no-argument constructors
 * let the same shape be read back.
 */
package io.confluent.rest;

/**
 * The envelope of a REST answer: {@code {"data":{"attributes":{...}}}}.
 */
public class ResponseContainer<T> {
    public Data<T> data;

    public ResponseContainer() {
    }

    public ResponseContainer(T attributes) {
        this.data = new Data<>(attributes);
    }

    public static class Data<T> {
        public T attributes;

        public Data() {
        }

        public Data(T attributes) {
            this.attributes = attributes;
        }
    }
}
