package com.zenvenia.om.common.enums;

/**
 * Yantra service names.
 */
public enum CallServiceEnum {

    /** Value is PublishConsolidatedShippedStatus_Sync_EX. **/
    PublishConsolidatedShippedStatus_Sync_EX,
    /** Value is SendToUtilityQ. **/
    SendToUtilityQ,
    /** Value is NotifyMissedPromise. **/
    NotifyMissedPromise,
    /** Value is NotifyRevisedCollectionDate. **/
    NotifyRevisedCollectionDate,
    /** Value is PublishSOStoreFinishPackForReporting_Sync_EX. **/
    PublishSOStoreFinishPackForReporting_Sync_EX,
    /** Value is GetDeliveryOptions. **/
    GetDeliveryOptions,
    /** Value is FetchCloseShipmentErrors. **/
    FetchCloseShipmentErrors,
    /** Value is FindInventoryService. **/
    FindInventoryService,
    /** Value is ReserveAvailableInventoryService. **/
    ReserveAvailableInventoryService,
    /** Value is changeShipmentStatus. **/
    changeShipmentStatus,
    /** Value is StockProtectionQueue. **/
    StockProtectionQueue,
    /** Value is TriggerInventoryActivity_Sync. **/
    TriggerInventoryActivity_Sync,
    /** Value is PublishSOStorePickForReporting_Sync_EX. **/
    PublishSOStorePickForReporting_Sync_EX,
    /** Value is PublishTOStorePickForReporting_Sync_EX. **/
    PublishTOStorePickForReporting_Sync_EX,
    /** Value is GetProtectionRestrictionRuleList. **/
    GetProtectionRestrictionRuleList;
  

}
