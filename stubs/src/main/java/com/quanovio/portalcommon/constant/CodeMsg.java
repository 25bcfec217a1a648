/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.constant;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CodeMsg {
    private String code;
    private String msg;
}
