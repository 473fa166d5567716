package com.w2.impl.engine.operators;

import com.w2.api.engine.operators.RobotSensorHistory;
import com.w2.api.engine.operators.RobotSensorSet;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps a short history of state changes of the robot.
 *
 */
public class RobotSensorHistoryInternal extends RobotSensorHistory {

    private final int DEFAULT_LIMIT_HISTORY = 900;

    // max number of states to hold before
    // removing older states.
    public int limit = DEFAULT_LIMIT_HISTORY;

    // state history queue. we use a LinkedList because
    // its efficiency for adding to the start of a list
    private List<RobotSensorSet> stateHistoryList = new LinkedList<>();

    @Override
    public void setLimit(int newLimit) {
        // A zero limit is ignored and the previous limit is kept.
        if (newLimit != 0) {
            limit = newLimit;
        }
    }

    @Override
    public int getCount() {
        return stateHistoryList.size();
    }

    @Override
    public RobotSensorSet getCurrentState() {
        // Index 0 is the newest state; this throws IndexOutOfBoundsException while the history is
        // empty.
        return stateHistoryList.get(0);
    }

    @Override
    public RobotSensorSet getPreviousState() throws IndexOutOfBoundsException {
        return stateHistoryList.get(1);
    }

    @Override
    public RobotSensorSet pastStateAtIndex(int index) throws
            IndexOutOfBoundsException {
        return stateHistoryList.get(index);
    }

    public void addState(RobotSensorSet state) {
        // drop the oldest state once the limit is reached
        while (stateHistoryList.size() >= limit) {
            // Removing from the tail drops the oldest entries. The loop, rather than a single
            // removal, trims enough when the limit was lowered since the last add.
            stateHistoryList.remove(stateHistoryList.size() - 1);
        }

        // Newest first, so index 0 always holds the most recently added state.
        stateHistoryList.add(0, state);
    }
}
