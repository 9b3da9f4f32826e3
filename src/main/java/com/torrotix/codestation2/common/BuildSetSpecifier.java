/*
 * Names an artifact set by build profile id and writes it as the profile and set request
 * parameters.
 */
package com.torrotix.codestation2.common;

import java.util.Map;

public class BuildSetSpecifier extends ArtifactSetSpecifier
{
  private static final long serialVersionUID = 1L;

  public BuildSetSpecifier(Long profileId, String setName) {
      super(profileId, setName);
  }

  public Long getProfileId() {
      return getOriginatorId();
  }

  public void addRequestParameters(Map<String, String> parameters) {
      Long id = getProfileId();
      String name = getName();

      // E.g. profile 7, set dist gives profile=7 and set=dist.
      parameters.put("profile", String.valueOf(id));
      parameters.put("set", name);
  }
}
