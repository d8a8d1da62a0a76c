package lorderix.agent;

import aiai.core.graphics.AgentColour;
import aiai.core.utility.json.JSONUtilities;

import java.util.List;

import lorderix.Stateful;

/**
 * A player of an MGL game: its colour (which gives its owner index on the board), its state and
 * the game hash after its last move.
 */
public class Agent implements Stateful
{
    public AgentColour colour = null;
    public AgentStates state = AgentStates.ACTIVE;
    public long lastHash = 0;
    /**
     * Player number, -1 until setIndex is called.
     */
    protected int index = -1;

    public Agent()
    {
    }

    public Agent(Agent other)
    {
        colour = other.colour;
        state = other.state;
        lastHash = other.lastHash;
        index = other.index;
    }

    /**
     * Reads the agent definition: a colour name, or an object with a "colour" entry.
     */
    public void init(Object resolver, Object json)
    {
        // A bare string is the colour name. Otherwise the "colour" entry is read, and the colour
        // stays as it was when that entry is absent.
        String name = (json instanceof String) ? (String) json : JSONUtilities.findString(json, "colour", (String) null);
        if (name != null) colour = AgentColour.forName(name);
    }

    /**
     * Sets the player number; an agent without a known colour takes the colour of that number.
     */
    public void setIndex(int newIndex)
    {
        index = newIndex;
        // A colour given explicitly, other than NEUTRAL, is kept even when it differs from the
        // colour of the index.
        if (colour == null || colour == AgentColour.NEUTRAL) colour = AgentColour.forIndex(newIndex);
    }

    @Override
    public Stateful deepCopy()
    {
        return new Agent(this);
    }

    /**
     * @return a fixed pseudo-random hash key for the given player number, mixed into game hashes so
     * that the player to move is part of the position.
     */
    public static long getHash(int agent)
    {
        // The player number is offset by 1: for player 0, z would be 0, and every step below keeps
        // 0, so the key would be zero.
        long z = (agent + 1) * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Gives every agent still active the new state; null entries (index 0) are skipped.
     */
    public static void markActive(List<Agent> agents, AgentStates newState)
    {
        for (Agent a : agents)
            if (a != null && a.state == AgentStates.ACTIVE) a.state = newState;
    }
}
