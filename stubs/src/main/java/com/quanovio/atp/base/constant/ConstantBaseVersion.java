/* Stand-in for the maker's atp-base library, which is not served: only what the log platform calls. */
package com.quanovio.atp.base.constant;

/** The key prefix of this installation, from the setting atp.base.key-prefix. */
public class ConstantBaseVersion {
    private final String atp;

    public ConstantBaseVersion(String atp) {
        this.atp = atp;
    }

    public String getATP() {
        return atp;
    }
}
