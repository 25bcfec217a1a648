/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.api;

import java.util.ArrayList;
import java.util.List;

/** The portal's ability list, stood in for by the setting portal.stub.ability-enames. */
public class AbilityAPI {
    private final List<String> abilityEnames;

    public AbilityAPI(List<String> abilityEnames) {
        this.abilityEnames = abilityEnames;
    }

    public List<String> getAbilityEnameList() {
        return new ArrayList<>(abilityEnames);
    }
}
