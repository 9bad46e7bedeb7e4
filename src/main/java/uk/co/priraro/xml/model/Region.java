package uk.co.priraro.xml.model;

/**
 * The regions issues are printed in 
 */
public enum Region
{
  /**
   * Edition stores ordinals, so keep this order and append new constants last.
   */
  AP, EU, LA, ME, NA, UK;
}
