/*
 * Pairs a payload with the point it is clustered by. The second constructor keeps the given point
 * object itself, so later changes to that object show here.
 */
package com.soltevio.opencvjni;

public class CClusterItem<T>
    {
        public T m_Item;
        public CPointItem m_sPoint;

        public CClusterItem() {
            m_sPoint = new CPointItem();
            m_sPoint.x = 0;
            m_sPoint.y = 0;
        }
        public CClusterItem(CPointItem in_point, T in_Item){
            m_sPoint = in_point;
            m_sPoint.y = in_point.y;
            m_Item = in_Item;
        }
        public T GetItem() { return m_Item; }
        public CPointItem GetPoint(){ return m_sPoint; }
    }
