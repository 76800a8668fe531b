/*
 * One finished cluster from `CCluster.Cluster`. `m_sGravityPoint`, `m_sMax` and `m_sMin` stay null
 * until that method sets them.
 */
package com.soltevio.opencvjni;

import java.util.ArrayList;

public class CClusterInfo<T>
{
    public ArrayList<CClusterItem<T> > m_listItem;
    public CPointItem m_sGravityPoint;
    public CPointItem m_sMax;
    public CPointItem m_sMin;
    public CClusterInfo(){
        m_listItem = new ArrayList<CClusterItem<T> >();
    }

}
