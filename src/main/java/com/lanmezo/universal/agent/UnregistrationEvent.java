package com.lanmezo.universal.agent;

/**
 * Event carrying the agent that has just been unregistered and wiped.
 */
public class UnregistrationEvent {

    private final Agent agent;

    /**
     * Set once here; there is no setter.
     */
    UnregistrationEvent(Agent agent) {
        this.agent = agent;
    }

    public Agent agent() {
        return agent;
    }
}
