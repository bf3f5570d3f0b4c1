package org.apache.kafka.clients.admin;

/**
 * The admin client interface of the broker's internal clients.
 */
public interface ConfluentAdmin extends Admin {
}
