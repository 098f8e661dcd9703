/*
 * Shared string constants, declared as interface fields so each one is implicitly public, static
 * and final; DateUtils returns EMPTY_STRING when a date cannot be formatted, and LanguageUtil uses
 * it as the replacement text when removing characters or words.
 */
package com.zenvenia.om.common;

/**
 * Common Order Management application contants
 */
public interface OMSConstants {
  
  /**
   * Empty String.
   */
  String EMPTY_STRING = "";
  
  /**
   * Blank Space String.
   */
  String BLANK_SPACE_STRING = " ";
  
  /**
   * These document type codes are strings with leading zeros, so compare them as text; turning
   * them into numbers would lose the zeros.
   */
  String SALES_ORDER_DOCUMENT_TYPE = "0001";
  
  String TRANSFER_ORDER_DOCUMENT_TYPE = "0006";
  
  String SHIP_DELIVERY_METHOD = "SHP";
  
  String PICK_DELIVERY_METHOD = "PICK";
  
  String PRODUCT_CLASS_GLOBAL = "GLOBAL";
  
  String NODE_TYPE_STORE = "Store";
  
  String NODE_TYPE_LEGACY = "LEGACY";
  
  String NODE_TYPE_HUB = "HUB";
  
  String SAME_DAY_DELIVERY_SERVICE = "SAMEDAY";
  
  String NEXT_DAY_DELIVERY_SERVICE = "NEXTDAY";
  
  String STANDARD_DELIVERY_SERVICE = "STANDARD";
  
  /**
   * Some service values contain inner spaces, so matches must use the exact spaced text.
   */
  String COLLECT_AT_STORE_DELIVERY_SERVICE = "COLLECT AT STORE";
  
  String SATURDAY_DELIVERY_SERVICE = "SATURDAY DELIVERY";
  
  String SUNDAY_DELIVERY_SERVICE = "SUNDAY DELIVERY";
  
  String PICK_MESSAGE = "PICK";
  
  String PACK_MESSAGE = "PACK";
  
  String CUSTPICK_MESSAGE = "CUSTPICK";
  
  String MANUAL_CARRIER_SELECTION_MODE = "M";
  
  String AUTOMATIC_CARRIER_SELECTION_MODE = "A";
  
  String ORDER_ROOT_TAG = "Order";
  
  String PRMISE_ROOT_TAG = "Promise";
  
  String EXTN_TAG = "Extn";
  
  String RTAM_FULL_SYNC_AGENT_CRITERIA = "RTAM_03_FULL_SYNC";
  
  String UOM = "EACH";
  
  String SUPPLY_TYPE_ONHAND = "ONHAND";
  
  String ADJUSTMENT_TYPE_ABSOLUTE = "ABSOLUTE";
  
  String INVENTORY_ORG = "Zenvenia";
}
