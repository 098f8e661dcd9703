package com.zenvenia.om.common.enums;

/**
 * Yantra API names.
 */
public enum CallAPIEnum {

    /** Value is adjustInventory. **/
    adjustInventory,
    /** Value is assignException. **/
    assignException,
    /** Value is confirmShipment. **/
    confirmShipment,
    /** Value is createCalendar. **/
    createCalendar,
    /** Value is createException. **/
    createException,
    /** Value is createShipment. **/
    createShipment,
    /** Value is cancelReservation. **/
    cancelReservation,
    /** Value is changeCalendar. **/
    changeCalendar,
    /** Value is changeOrder. **/
    changeOrder,
    /** Value is changeOrderStatus. **/
    changeOrderStatus,
    /** Value is changeRelease. **/
    changeRelease,
    /** Value is changeShipment. **/
    changeShipment,
    /** Value is changeShipmentStatus. **/
    changeShipmentStatus,
    /** Value is closeReceipt. **/
    closeReceipt,
    /** Value is determineRouting. **/
    determineRouting,
    /** Value is findReceipt. **/
    findReceipt,
    /** Value is findInventory. **/
    findInventory,
    /** Value is getCalendarList. **/
    getCalendarList,
    /** Value is getCalendarDetails. **/
    getCalendarDetails,
    /** Value is getCategoryList. **/
    getCategoryList,
    /** Value is getCommonCodeList. **/
    getCommonCodeList,
    /** Value is getDistributionList. **/
    getDistributionList,
    /** Value is getExceptionListForOrder. **/
    getExceptionListForOrder,
    /** Value is getFlowList. **/
    getFlowList,
    /** Value is getInventorySupply. **/
    getInventorySupply,
    /** Value is getItemDetails. **/
    getItemDetails,
    /** Value is getItemList. **/
    getItemList,
    /** Value is getLinesToReceive. **/
    getLinesToReceive,
    /** Value is getOrderDetails. **/
    getOrderDetails,
    /** Value is getOrderHoldTypeList. **/
    getOrderHoldTypeList,
    /** Value is getOrderList. **/
    getOrderList,
    /** Value is getOrderLineList. **/
    getOrderLineList,
    /** Value is getOrganizationList. **/
    getOrganizationList,
    /** Value is getOrganizationHierarchy. **/
    getOrganizationHierarchy,
    /** Value is getReceiptList. **/
    getReceiptList,
    /** Value is getReturnDispositionList. **/
    getReturnDispositionList,
    /** Value is getShipNodeList. **/
    getShipNodeList,
    /** Value is getShipmentContainerDetails. **/
    getShipmentContainerDetails,
    /** Value is getShipmentContainerList. **/
    getShipmentContainerList,
    /** Value is getShipmentDetails. **/
    getShipmentDetails,
    /** Value is getShipmentListForOrder. **/
    getShipmentListForOrder,
    /** Value is getShipmentLineList. **/
    getShipmentLineList,
    /** Value is getShipmentList. **/
    getShipmentList,
    /** Value is getStoreAvailability. **/
    getStoreAvailability,
    /** Value is getSurroundingNodeList. **/
    getSurroundingNodeList,
    /** Value is getUserList. **/
    getUserList,
    /** Value is createUserHierarchy. **/
    createUserHierarchy,
    /** Value is modifyUserHierarchy. **/
    modifyUserHierarchy,
    /** Value is getResourcePoolList. **/
    getResourcePoolList,
    /** Value is getNodeTransferScheduleList. **/
    getNodeTransferScheduleList,
    /** Value is getNodeNotificationPeriodList. **/
    getNodeNotificationPeriodList,
    /** Value is manageNodeTransferSchedule. **/
    manageNodeTransferSchedule,
    /** Value is deleteNodeTransferSchedule. **/
    deleteNodeTransferSchedule,
    /** Value is createResourcePool. **/
    createResourcePool,
    /** Value is getCountryCategorySafetyFactorList. **/
    getCountryCategorySafetyFactorList,
    /** Value is getNodeCategorySafetyFactorList. **/
    getNodeCategorySafetyFactorList,
    /** Value is getCountryItemSafetyFactorList. **/
    getCountryItemSafetyFactorList,
    /** Value is getNodeItemSafetyFactorList. **/
    getNodeItemSafetyFactorList,
    /** Value is createCountryItemSafetyFactor. **/
    createCountryItemSafetyFactor,
    /** Value is createNodeItemSafetyFactor. **/
    createNodeItemSafetyFactor,
    /** Value is listCarrierService. **/
    listCarrierService,
    /** Value is manageCategory. **/
    manageCategory,
    /** Value is manageItem. **/
    manageItem,
    /** Value is manageNodeNotificationPeriod. **/
    manageNodeNotificationPeriod,
    /** Value is manageOrganizationHierarchy. **/
    manageOrganizationHierarchy,
    /** Value is manageTaskQueue. **/
    manageTaskQueue,
    /** Value is modifyItemAssociations. **/
    modifyItemAssociations,
    /** Value is monitorItemAvailability. **/
    monitorItemAvailability,
    /** Value is multiApi. **/
    multiApi,
    /** Value is receiveOrder. **/
    receiveOrder,
    /** Value is registerProcessCompletion. **/
    registerProcessCompletion,
    /** Value is reserveAvailableInventory. **/
    reserveAvailableInventory,
    /** Value is resolveException. **/
    resolveException,
    /** Value is releaseOrder. **/
    releaseOrder,
    /** Value is startReceipt. **/
    startReceipt,
    /** Value is unScheduleOrder. **/
    unScheduleOrder,
    /** Value is changeCountryItemSafetyFactor. **/
    changeCountryItemSafetyFactor,
    /** Value is deleteCountryItemSafetyFactor. **/
    deleteCountryItemSafetyFactor,
    /** Value is changeNodeItemSafetyFactor. **/
    changeNodeItemSafetyFactor,
    /** Value is deleteNodeItemSafetyFactor. **/
    deleteNodeItemSafetyFactor,
    /** Value is createCountryCategorySafetyFactor. **/
    createCountryCategorySafetyFactor,
    /** Value is changeCountryCategorySafetyFactor. **/
    changeCountryCategorySafetyFactor,
    /** Value is deleteCountryCategorySafetyFactor. **/
    deleteCountryCategorySafetyFactor,
    /** Value is createNodeCategorySafetyFactor. **/
    createNodeCategorySafetyFactor,
    /** Value is changeNodeCategorySafetyFactor. **/
    changeNodeCategorySafetyFactor,
    /** Value is deleteNodeCategorySafetyFactor. **/
    deleteNodeCategorySafetyFactor,
    /** Value is createInventoryActivityList. **/
    createInventoryActivityList,
    /** Value is createInventoryActivity. **/
    createInventoryActivity,
    /** Value is getLocaleList. **/
    getLocaleList,
    /** Value is getQueueList. **/
    getQueueList,
    /** Value is getAvailableInventory. **/
    getAvailableInventory,
    /** Value is getReceiptLineList. **/
    getReceiptLineList;


}
