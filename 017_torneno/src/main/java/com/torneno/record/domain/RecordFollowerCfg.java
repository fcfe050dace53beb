/*
 * Maps one user's following of one record of a record type to JPA: the user's uuid, the record
 * type's id and the record's id, all required. The record id is stored as text, and the record
 * type is held as a plain id rather than a mapped relation.
 */
package com.torneno.record.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A user's following of one record of a record type, stored in the platform database. */
@Entity
@Table(name = "record_follower_cfg")
public class RecordFollowerCfg {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "user_uuid", nullable = false)
  private String userUuid;
  @Column(name = "record_type_id", nullable = false)
  private Long recordTypeId;
  @Column(name = "record_id", nullable = false)
  private String recordId;
}
