/* Replacement for the maker's data set helper: a data set read once, handed out as two that read the same rows. */
package kd.tmc.fbp.common.helper;

import kd.bos.algo.DataSet;

public class DataSetHelper {
    public static DataSet[] copy(DataSet dataSet) {
        return new DataSet[]{dataSet.copy(), dataSet.copy()};
    }
}
