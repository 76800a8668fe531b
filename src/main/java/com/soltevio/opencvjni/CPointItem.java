package com.soltevio.opencvjni;

/**
 * A point of the cluster input and output; the native MyCluster reads and writes x and y.
 */
public class CPointItem
{
    public int x;
    public int y;
    public CPointItem(){
        x = 0;
        y = 0;
    }
}
