/*
 * Request body for the aggregation endpoints: json holds a raw query, and times holds an optional
 * start/end pair.
 */
package com.quanovio.logplatform.model.req;

import com.quanovio.portalcommon.model.page.ReqPage;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class AggsReqBO extends ReqPage implements Serializable {

    private static final long serialVersionUID = 420677072781979428L;

    private String json;

    private List<LocalDateTime> times;

}
