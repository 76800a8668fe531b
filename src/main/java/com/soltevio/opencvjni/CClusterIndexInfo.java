/*
 * One cluster as `MyCluster` reports it: positions of its members in the input list, plus a
 * gravity point. `SetGravityPoint` writes into the point the constructor creates.
 */
package com.soltevio.opencvjni;

import java.util.ArrayList;

public class CClusterIndexInfo
{
    public ArrayList<Integer> m_vriIndex;
    public CPointItem m_sGravityPoint;
    public CClusterIndexInfo(){
        m_vriIndex = new ArrayList<Integer>();
        m_sGravityPoint = new CPointItem();
    }
    void AddItem(int in_nIndexInfo)
    {
        m_vriIndex.add(in_nIndexInfo);
    }
    void SetGravityPoint(int in_ItemX, int in_ItemY)
    {
        m_sGravityPoint.x = in_ItemX;
        m_sGravityPoint.y = in_ItemY;
    }
}
