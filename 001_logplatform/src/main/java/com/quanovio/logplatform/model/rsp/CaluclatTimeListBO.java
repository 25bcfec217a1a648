/*
 * Paged response that adds avgTimeMap beside the rows, page numbers and total passed to RspPage.
 * Its equals/hashCode ignore those inherited fields.
 */
package com.quanovio.logplatform.model.rsp;

import com.quanovio.portalcommon.model.page.RspPage;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 封装了平均数与数据源的出参对象
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class CaluclatTimeListBO extends RspPage {
    private ArrayList<Map> avgTimeMap;

    public CaluclatTimeListBO(Integer pageSize, Integer pageNo, List rows, Long recordsTotal) {
        super(pageSize, pageNo, rows, recordsTotal);
    }
}
