package com.torneno.security.user.persistence;

/** The users' followings of records. */
public interface RecordFollowerCfgDao {
  /** Removes every user's following of any record of the record type. */
  void deleteFollowingsForRecordType(Long recordTypeId);
}
