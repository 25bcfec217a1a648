/* Stand-in for the maker's atp-base library, which is not served: only what the log platform calls. */
package com.quanovio.atp.base.util;

/** The same reading of a resource as the portal's helper. */
public class GetFileContentUtil extends com.quanovio.portalcommon.util.GetFileContentUtil {
}
