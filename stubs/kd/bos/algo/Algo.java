/*
 * Stand-in for the report platform's Algo entry point: hands out data set builders on the
 * embedded H2 database.
 */
package kd.bos.algo;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
