/*
 * Each sort direction has a string form and a byte form. Lookups from either form fall back to
 * UNSORTED instead of throwing.
 */
package com.torneno.record.domain;

import com.torneno.suiteapi.type.Hidden;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

@Hidden
@XmlType(name = "RelatedRecordUserFilterSort", namespace = "http://www.appian.com/ae/types/2009")
public enum RelatedRecordUserFilterSort {
  ASCENDING("ASCENDING", (byte) 0),
  DESCENDING("DESCENDING", (byte) 1),
  UNSORTED("UNSORTED", (byte) 2);
  
  public static final String LOCAL_PART = "RelatedRecordUserFilterSort";
  
  private final byte sortByte;
  private final String sortString;

  RelatedRecordUserFilterSort(String sortString, byte sortByte){
    this.sortString = sortString;
    this.sortByte = sortByte;
  }

  /**
   * Blank text (null, empty or whitespace) and unmatched text such as lowercase ascending both
   * return UNSORTED.
   */
  public static RelatedRecordUserFilterSort getBySortString(String sortText) {
    if (StringUtils.isBlank(sortText)) {
      return UNSORTED;
    }
    
    return Arrays.stream(values())
        .filter(sort -> sort.getSortString().equals(sortText))
        .findAny()
        .orElse(UNSORTED);
  }
  
  /**
   * An unknown byte such as 5 also returns UNSORTED, so it cannot be told apart from byte 2.
   */
  public static RelatedRecordUserFilterSort getBySortByte(byte sortByte) {
    return Arrays.stream(values())
        .filter(sort -> sort.getSortByte() == sortByte)
        .findAny()
        .orElse(UNSORTED);
  }
  
  public byte getSortByte() {
    return sortByte;
  }

  public String getSortString() {
    return sortString;
  }
}
