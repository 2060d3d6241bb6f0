/*
 * Switches between registered states by name. The list and the current ID are static, so every
 * instance shares them. execute runs only when the matched state's ID differs from the current
 * one.
 */
package com.brasanex;

import java.util.ArrayList;
import java.util.List;

public class ARStateMachine
{
    public static int m_CurrentAppStatus = -1;
    public static List<ARState> mStates;

    public ARStateMachine()
    {
        // Replaces the shared static list, so building a second machine drops every state added
        // through the first one.
        mStates = new ArrayList<ARState>();
    }

    public void add(ARState s)
    {
        mStates.add(s);
    }

    /**
     * Only the first state with a matching Name is considered. Sending the same name twice runs
     * execute once, and an unknown name changes nothing.
     */
    public synchronized void updateApplicationStatus(String status)
    {
        for(int i = 0; i < mStates.size(); i++)
        {
            if(mStates.get(i).Name.equals(status))
            {
                if (m_CurrentAppStatus != mStates.get(i).ID)
                {
                    m_CurrentAppStatus = mStates.get(i).ID;

                    mStates.get(i).execute();
                }
                break;
            }
        }

    }

    public boolean isInState(String status)
    {
        for(int i = 0; i < mStates.size(); i++)
        {
            if(mStates.get(i).Name.equals(status))
            {
                // Compares IDs rather than names, so two states sharing an ID count as the same
                // state. An unknown name gives false.
                return isInState(mStates.get(i).ID);
            }
        }
        return false;
    }
    public boolean isInState(int status)
    {
        return (m_CurrentAppStatus == status);
    }
}
