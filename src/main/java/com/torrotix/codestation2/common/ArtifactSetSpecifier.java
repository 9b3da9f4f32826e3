/*
 * Base for naming an artifact set by an originator id and a set name, both required; subclasses
 * decide which request parameters carry them.
 */
package com.torrotix.codestation2.common;

import java.io.Serializable;
import java.util.Map;

public abstract class ArtifactSetSpecifier implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Long originatorId;
  private final String name;

  public static ArtifactSetSpecifier newInstance(Long profileId, Long csProjectId, String setName) {
      ArtifactSetSpecifier result;

      // A null profileId selects CodestationSetSpecifier with csProjectId; any other value selects
      // BuildSetSpecifier and ignores csProjectId.
      if (profileId == null) {
          result = new CodestationSetSpecifier(csProjectId, setName);
      }
      else {
          result = new BuildSetSpecifier(profileId, setName);
      }

      return result;
  }

  public ArtifactSetSpecifier(Long originatorId, String name) {
      if (originatorId == null) {
          throw new NullPointerException("originatorId");
      }

      if (name == null) {
          throw new NullPointerException("name");
      }

      this.originatorId = originatorId;
      this.name = name;
  }

  /**
   * E.g. name dist with id 42 gives dist(42).
   */
  public String toString() {
      return this.name + "(" + this.originatorId + ")";
  }

  public Long getOriginatorId() {
      return this.originatorId;
  }

  public String getName() {
      return this.name;
  }

  public abstract void addRequestParameters(Map<String, String> params);
}
