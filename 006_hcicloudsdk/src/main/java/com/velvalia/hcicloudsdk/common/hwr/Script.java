package com.velvalia.hcicloudsdk.common.hwr;

/**
 * 该类包含书写坐标点组
 */
public class Script {
    /**
     * 最大点数
     */
    private final static int MAX_POINTS_COUNT = 4096;

    /**
     * 书写坐标点组
     */
    private ColorPoint arrayPoints[] = new ColorPoint[MAX_POINTS_COUNT];
    /**
     * 坐标点个数
     */
    private int pointsCount;

    /**
     * 获取书写坐标点组
     *
     * @return 书写坐标点组
     */
    public ColorPoint[] getArrayPoints() {
        // Returns the array itself, not a copy; by default it has 4096 slots, all null until
        // filled.
        return arrayPoints;
    }

    /**
     * 设置书写坐标点组
     *
     * @param arrayPoints 书写坐标点组
     */
    public void setArrayPoints(ColorPoint[] arrayPoints) {
        // Replaces the default array; pointsCount is not adjusted to match.
        this.arrayPoints = arrayPoints;
    }

    /**
     * 获取坐标点个数
     *
     * @return 坐标点个数
     */
    public int getPointsCount() {
        return pointsCount;
    }

    /**
     * 设置坐标点个数
     *
     * @param nPointsCount 坐标点个数
     */
    public void setPointsCount(int nPointsCount) {
        // Stored without a check against arrayPoints.length.
        this.pointsCount = nPointsCount;
    }
}
