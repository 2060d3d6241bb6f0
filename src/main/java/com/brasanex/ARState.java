/*
 * A named, numbered state whose empty execute subclasses override.
 */
package com.brasanex;

public class ARState
{
    public int ID = -1;
    public String Name = "";

    public void execute()
    {

    }
}
