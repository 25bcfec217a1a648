/*
 * Holds a line chart as serializable Lombok beans: shared axis labels and legend names, plus one
 * nested series object per line, each with its own value list.
 */
package com.quanovio.logplatform.model.rsp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 折线图数据：dateData 为横轴日期，lineName 为图例，每条线的数值与日期一一对应
 */
@Data
public class LineRspBO implements Serializable {
    private List<String> dateData;
    private List<String> lineName;
    private List<Model> data;

    @Data
    public static class Model implements Serializable {
        private String name;
        private String type;
        private List<Double> data;
    }
}
