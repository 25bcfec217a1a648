/*
 * Holds a pie chart as serializable Lombok beans, with the same shape as the bar chart payload:
 * name and value items plus legend names.
 */
package com.quanovio.logplatform.model.rsp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 饼图数据：每项一个名称和数值，mouduleData 为图例名称
 */
@Data
public class PieRspBO implements Serializable {
    private List<Model> data;
    private List<String> mouduleData;

    @Data
    public static class Model implements Serializable {
        private String name;
        private Double value;
    }
}
