/*
 * Groups items by their points through the native `MyCluster` call and converts its index-based
 * output into `CClusterInfo` objects. Each result holds its items, the gravity point, and the
 * points farthest from and nearest to that gravity point. In one-dimensional mode, "far" and
 * "near" reduce to the largest and smallest x.
 */
package com.soltevio.opencvjni;

import java.util.ArrayList;

public class CCluster<T>
{
    /**
     * Copy of the input, held only during `Cluster` so that native indices can be mapped back to
     * items; it is cleared on both exits.
     */
    private ArrayList<CClusterItem<T> > m_listSrcData;

    public CCluster()
    {
        m_listSrcData = new ArrayList<CClusterItem<T> >();
    }

    /**
     * Returns whichever of m and n lies farther from o; ties go to n. Distance is Euclidean,
     * truncated to a `long`, or x alone when not 2D. Example: o=(0,0), m=(3,4) gives 5 and n=(6,8)
     * gives 10, so n is returned.
     */
    CPointItem maxPoint(final CPointItem m, final CPointItem n, final CPointItem o, final boolean b2D)
    {
        CPointItem item = m;
        if(b2D)
        {
            long lDistenceX = Math.abs(m.x - o.x);
            long lDistenceY = Math.abs(m.y - o.y);
            long lDistencemo = (long)Math.sqrt(lDistenceX*lDistenceX + lDistenceY*lDistenceY);
            lDistenceX = Math.abs(n.x - o.x);
            lDistenceY = Math.abs(n.y - o.y);
            long lDistenceno = (long)Math.sqrt(lDistenceX*lDistenceX + lDistenceY*lDistenceY);
            if(lDistencemo <= lDistenceno)
                item = n;
        }
        else
        {
            if(m.x <= n.x)
                item = n;
        }

        return item;
    }
    /**
     * Mirror of `maxPoint`: returns whichever of m and n lies nearer to o, with ties again going
     * to n.
     */
    CPointItem minPoint(final CPointItem m, final CPointItem n, final CPointItem o, final boolean b2D)
    {
        CPointItem item = m;

        if(b2D)
        {
            long lDistenceX = Math.abs(m.x - o.x);
            long lDistenceY = Math.abs(m.y - o.y);
            long lDistencemo = (long)Math.sqrt(lDistenceX*lDistenceX + lDistenceY*lDistenceY);
            lDistenceX = Math.abs(n.x - o.x);
            lDistenceY = Math.abs(n.y - o.y);
            long lDistenceno = (long)Math.sqrt(lDistenceX*lDistenceX + lDistenceY*lDistenceY);

            if(lDistencemo >= lDistenceno)
                item = n;
        }
        else
        {
            if(m.x >= n.x)
                item = n;
        }
        return item;
    }
    /**
     * Returns false, adding nothing, when the native call fails. On success it appends one entry
     * per cluster to `out_listCluster` without clearing it first.
     */
    public boolean Cluster(final ArrayList<CClusterItem<T> > in_listData,
                     final boolean in_bIs2DimCluster,
                     ArrayList<CClusterInfo<T> > out_listCluster)
    {
        m_listSrcData.clear();
        m_listSrcData.addAll(in_listData);
        ArrayList<CPointItem> listSrcData = new ArrayList<CPointItem>();
        ArrayList<CClusterIndexInfo> listOutput = new ArrayList<CClusterIndexInfo>();

        for(int i = 0; i < in_listData.size(); i++)
            listSrcData.add(in_listData.get(i).GetPoint());

        if(MyCluster(listSrcData, in_bIs2DimCluster, listOutput))
        {
            CClusterInfo<T> item;
            CPointItem tMax = new CPointItem();
            CPointItem tMin = new CPointItem();
            for(int i = 0; i < listOutput.size(); i++)
            {
                CClusterIndexInfo ItemIndex = listOutput.get(i);
                item = new CClusterInfo<T>();
                item.m_sGravityPoint = ItemIndex.m_sGravityPoint;
                for(int j = 0; j < ItemIndex.m_vriIndex.size(); j++)
                {
                    // Native indices are positions in `in_listData`, whose order `m_listSrcData`
                    // keeps.
                    CClusterItem<T> ItemTempt = m_listSrcData.get(ItemIndex.m_vriIndex.get(j));
                    // The first member seeds both extremes, so every later member is compared
                    // against them.
                    if(j == 0)
                    {
                        tMin = ItemTempt.GetPoint();
                        tMax = tMin;
                    }
                    else
                    {
                        tMax = maxPoint(tMax, ItemTempt.GetPoint(), item.m_sGravityPoint, in_bIs2DimCluster);
                        tMin = minPoint(tMin, ItemTempt.GetPoint(), item.m_sGravityPoint, in_bIs2DimCluster);
                    }
                    item.m_listItem.add(ItemTempt);
                }
                item.m_sMax = tMax;
                item.m_sMin = tMin;
                out_listCluster.add(item);
            }
            m_listSrcData.clear();
            listSrcData.clear();
            listOutput.clear();
            return true;
        }
        m_listSrcData.clear();
        return false;
    }

    private native boolean MyCluster(final ArrayList<CPointItem> listSrcData,
                                         final boolean bIs2DimCluster,
                                         ArrayList<CClusterIndexInfo> listOutput  );
    static {
        // The library is loaded when the class is initialized; if it is absent, the JVM throws
        // `UnsatisfiedLinkError`.
        System.loadLibrary("MEKUOpenCVJni");
    }
}
