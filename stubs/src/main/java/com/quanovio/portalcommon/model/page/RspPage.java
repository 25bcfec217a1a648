/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.model.page;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** One page of rows with the total count of records. */
@Data
@AllArgsConstructor
public class RspPage<T> implements Serializable {
    private Integer pageSize;
    private Integer pageNo;
    private List<T> rows;
    private Long recordsTotal;
}
