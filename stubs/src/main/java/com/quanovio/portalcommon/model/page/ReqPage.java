/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.model.page;

import java.io.Serializable;

import lombok.Data;

/** Paging of a request: page 1 of 10 rows when unset. */
@Data
public class ReqPage implements Serializable {
    private Integer pageNo = 1;
    private Integer pageSize = 10;
}
