/*
 * Immutable event that carries the Agent from a registration.
 */
package com.lanmezo.universal.agent;

public class RegistrationEvent {

    private final Agent agent;

    RegistrationEvent(Agent agent) {
        this.agent = agent;
    }

    public Agent agent() {
        return agent;
    }
}
