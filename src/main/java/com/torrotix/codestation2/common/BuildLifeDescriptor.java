/*
 * Identifies a build life in a project either by its id or by a stamp pattern and status name; the
 * project is always required.
 */
package com.torrotix.codestation2.common;

public class BuildLifeDescriptor {
  private String project;
  private Long id;
  private String stampPattern;
  private String statusName;

  public BuildLifeDescriptor(String project, Long id) {
      setProject(project);
      setId(id);
  }

  /**
   * This form leaves id null and places no null check on the pattern or status.
   */
  public BuildLifeDescriptor(String project, String stampPattern, String statusName) {
      setProject(project);
      setStampPattern(stampPattern);
      setStatusName(statusName);
  }

  public String getProject() {
      return this.project;
  }

  protected void setProject(String project) {
      if (project == null) {
          throw new NullPointerException("The parameter project must be non-null.");
      }

      this.project = project;
  }

  public Long getId() {
      return this.id;
  }

  /**
   * Only the id constructor calls this, so an id-based descriptor always has an id.
   */
  protected void setId(Long id) {
      if (id == null) {
          throw new NullPointerException("The parameter id must be non-null.");
      }

      this.id = id;
  }

  public String getStampPattern() {
      return this.stampPattern;
  }

  protected void setStampPattern(String stampPattern) {
      this.stampPattern = stampPattern;
  }

  public String getStatusName() {
      return this.statusName;
  }

  protected void setStatusName(String statusName) {
      this.statusName = statusName;
  }

  /**
   * Shows project:id, e.g. proj:17, or proj:null for a descriptor made from a stamp pattern.
   */
  public String toString() {
      return getProject() + ":" + getId();
  }
}
