/*
 * Names an artifact set within one build life, optionally narrowed by a filter, and writes the
 * request parameters that identify it: the specifier's own keys plus life, and separately the
 * filter's includes and excludes.
 */
package com.torrotix.codestation2.common;

import java.util.Map;

public class ArtifactSetDescriptor {
  private BuildLifeDescriptor descriptor;
  private ArtifactSetSpecifier specifier;
  private ArtifactFilterSpecifier filter;

  public ArtifactSetDescriptor(BuildLifeDescriptor descriptor, ArtifactSetSpecifier specifier) {
      this(descriptor, specifier, null);
  }

  public ArtifactSetDescriptor(BuildLifeDescriptor descriptor, ArtifactSetSpecifier specifier,
          ArtifactFilterSpecifier filter) {

      // Descriptor and specifier must be non-null and their setters throw otherwise; the filter
      // may be null.
      setDescriptor(descriptor);
      setSpecifier(specifier);
      setFilter(filter);
  }

  public BuildLifeDescriptor getDescriptor() {
      return this.descriptor;
  }

  protected void setDescriptor(BuildLifeDescriptor descriptor) {
      if (descriptor == null) {
          throw new NullPointerException("The parameter descriptor must be non-null.");
      }

      this.descriptor = descriptor;
  }

  public ArtifactSetSpecifier getSpecifier() {
      return this.specifier;
  }

  protected void setSpecifier(ArtifactSetSpecifier specifier) {
      if (specifier == null) {
          throw new NullPointerException("The parameter specifier must be non-null.");
      }

      this.specifier = specifier;
  }

  public ArtifactFilterSpecifier getFilter() {
      return this.filter;
  }

  protected void setFilter(ArtifactFilterSpecifier filter) {
      this.filter = filter;
  }

  public String getProject() {
      return getDescriptor().getProject();
  }

  public Long getBuildLifeId() {
      return getDescriptor().getId();
  }

  public void addRequestParameters(Map<String, String> parameters) {
      if (parameters == null) {
          throw new NullPointerException("The parameter parameters must be non-null.");
      }

      // The specifier writes first, so a life key it set would be replaced here.
      getSpecifier().addRequestParameters(parameters);

      // String.valueOf turns a null id, as from a descriptor built from a stamp pattern, into the
      // text null.
      parameters.put("life", String.valueOf(getBuildLifeId()));
  }

  public void addMultistringParts(Map<String, String> parts) {
      // Does nothing when either the map or the filter is null.
      if ((parts != null) && (getFilter() != null)) {
          getFilter().addRequestParameters(parts);
      }
  }

  public String toString() {
      return getDescriptor() + " " + getSpecifier();
  }
}
