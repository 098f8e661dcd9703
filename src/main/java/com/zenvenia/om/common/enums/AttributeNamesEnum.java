package com.zenvenia.om.common.enums;

/**
 * Enum class for attribute names.
 */
public enum AttributeNamesEnum {

    /** Value is Action. **/
    Action,
    /** Value is AdjustmentType. **/
    AdjustmentType,
    /** Value is AllocationRuleID. **/
    AllocationRuleID,
    /** Value is ApplicationID. **/
    ApplicationID,
    /** Value is ATGStatus. **/
    ATGStatus,
    /** Value is Actual Quantity. **/
    ActualQuantity,
    /** Value is Actual ShipmentDate. **/
    ActualShipmentDate,
    /** Value is BackOrderRemovedQuantity. **/
    BackOrderRemovedQuantity,
    /** Value is BackroomPickedQuantity. **/
    BackroomPickedQuantity,
    /** Value is BackroomPickedQty. **/
    BackroomPickedQty,
    /** Value is BackroomPickComplete. **/
    BackroomPickComplete,
    /** Value is CancelRemovedQuantity. **/
    CancelRemovedQuantity,
    /** Value is CancelReason. **/
    CancelReason,
    /** Value is CancelReasonCode. **/
    CancelReasonCode,
    /** Value is CanPickup. **/
    CanPickup,
    /** Value is CarrierName. **/
    CarrierName,
    /** Value is CarrierSelectionMode. **/
    CarrierSelectionMode,
    /** Value is CarrierServiceCode. **/
    CarrierServiceCode,
    /** Value is ChainedFromOrderHeaderKey. **/
    ChainedFromOrderHeaderKey,
    /** Value is ChainedFromOrderLineKey. **/
    ChainedFromOrderLineKey,
    /** Value is ChangeInOrderedQty. **/
    ChangeInOrderedQty,
    /** Value is ChargeCategory. **/
    ChargeCategory,
    /** Value is ChargeName. **/
    ChargeName,
    /** Value is City. **/
    City,
    /** Value is CodeShortDescription. **/
    CodeShortDescription,
    /** Value is CodeLongDescription. **/
    CodeLongDescription,
    /** Value is CodeValue. **/
    CodeValue,
    /** Value is CommercialInvoice. **/
    CommercialInvoice,
    /** Value is CommittedDate. **/
    CommittedDate,
    /** Value is CommodityCode. **/
    CommodityCode,
    /** Value is ConsiderCurrentStoreInventory. **/
    ConsiderCurrentStoreInventory,
    /** Value is ContainerNo. **/
    ContainerNo,
    /** Value is ContainsNormalItem. **/
    ContainsNormalItem,
    /** Value is Country. **/
    Country,
    /** Value is CreditCardType. **/
    CreditCardType,
    /** Value is ChangeInQuantity. **/
    ChangeInQuantity,
    /** Value is CustomerPromisedDeliveryDate. **/
    CustomerPromisedDeliveryDate,
    /** Value is Currency. **/
    Currency,
    /** Value is DateTypeId. **/
    DateTypeId,
    /** Value is DeliveryDate. **/
    DeliveryDate,
    /** Value is DeliveryMethod. **/
    DeliveryMethod,
    /** Value is DespatchLabelKey. **/
    DespatchLabelKey,
    /** Value is DispositionCode. **/
    DispositionCode,
    /** Value is DistributionRuleId. **/
    DistributionRuleId,
    /** Value is DocumentType. **/
    DocumentType,
    /** Value is EarliestShipDate. **/
    EarliestShipDate,
    /** Value is EffectiveFromDate. **/
    EffectiveFromDate,
    /** Value is EffectiveToDate. **/
    EffectiveToDate,
    /** Value is EnterpriseCode. **/
    EnterpriseCode,
    /** Value is EntryType. **/
    EntryType,
    /** Value is ErrorCode. **/
    ErrorCode,
    /** Value is ErrorDescription. **/
    ErrorDescription,
    /** Value is ExceptionType. **/
    ExceptionType,
    /** Value is ExpectedDate. **/
    ExpectedDate,
    /** Value is ExpectedDeliveryDate. **/
    ExpectedDeliveryDate,
    /** Value is ExpectedDeliveryDateFrom. **/
    ExpectedDeliveryDateFrom,
    /** Value is ExpectedDeliveryDateTo. **/
    ExpectedDeliveryDateTo,
    /** Value is ExpectedShipmentDate. **/
    ExpectedShipmentDate,
    /** Value is ExtnDelivReadyBy. **/
    ExtnDelivReadyBy,
    /** Value is ExtnProcess. **/
    ExtnProcess,
    /** Value is ExtnPickupStore. **/
    ExtnPickupStore,
    /** Value is ExtnShortageReasonCode. **/
    ExtnShortageReasonCode,
    /** Value is ExtnShortageQty. **/
    ExtnShortageQty,
    /** Value is ExtnQuantity. **/
    ExtnQuantity,
    /** Value is ExtnLegacy. **/
    ExtnLegacy,
    /** Value is EventDate. **/
    EventDate,
    /** Value is FirstName. **/
    FirstName,
    /** Value is FulfillmentType. **/
    FulfillmentType,
    /** Value is FromNode. **/
    FromNode,
    /** Value is InboxKey. **/
    InboxKey,
    /** Value is ItemAlias. **/
    ItemAlias,
    /** Value is ToNode. **/
    ToNode,
    /** Value is NodeTransferScheduleKey. **/
    NodeTransferScheduleKey,
    /** Value is HoldLocation. **/
    HoldLocation,
    /** Value is InspectedBy. **/
    InspectedBy,
    /** Value is InspectionComments. **/
    InspectionComments,
    /** Value is InventoryCheckCode. **/
    InventoryCheckCode,
    /** Value is InvQty. **/
    InvQty,
    /** Value is IsHazmat. **/
    IsHazmat,
    /** Value is IsPickable. **/
    IsPickable,
    /** Value is ItemID. **/
    ItemID,
    /** Value is IgnoreOrdering. **/
    IgnoreOrdering,
    /** Value is LastPickupDate. **/
    LastPickupDate,
    /** Value is Latitude. **/
    Latitude,
    /** Value is LastPromisedDate. **/
    LastPromisedDate,
    /** Value is LevelOfService. **/
    LevelOfService,
    /** Value is LCISNode. **/
    LCISNode,
    /** Value is LineId. **/
    LineId,
    /** Value is LineType. **/
    LineType,
    /** Value is Loginid. **/
    Loginid,
    /** Value is Longitude. **/
    Longitude,
    /** Value is Message. **/
    Message,
    /** Value is MessageType. **/
    MessageType,
    /** Value is ModificationReasonCode. **/
    ModificationReasonCode,
    /** Value is Name. **/
    Name,
    /** Value is Node. **/
    Node,
    /** Value is NoOfFailedDeliveryAlerts. **/
    NoOfFailedDeliveryAlerts,
    /** Value is NodeNotificationPeriodKey. **/
    NodeNotificationPeriodKey,
    /** Value is NodeType. **/
    NodeType,
    /** Value is NoteText. **/
    NoteText,
    /** Value is NumberOfAlerts. **/
    NumberOfAlerts,
    /** Value is OnhandAvailableQuantity. **/
    OnhandAvailableQuantity,
    /** Value is OptionItemID. **/
    OptionItemID,
    /** Value is OrderedQty. **/
    OrderedQty,
    /** Value is OrderLineScheduleKey. **/
    OrderLineScheduleKey,
    /** Value is OrderNo. **/
    OrderNo,
    /** Value is OrderDate. **/
    OrderDate,
    /** Value is OrderHeaderKey. **/
    OrderHeaderKey,
    /** Value is OrderLineKey. **/
    OrderLineKey,
    /** Value is OrganizationCode. **/
    OrganizationCode,
    /** Value is OriginalQuantity. **/
    OriginalQuantity,
    /** Value is OverrideDate. **/
    OverrideDate,
    /** Value is OwnerKey. **/
    OwnerKey,
    /** Value is PrimeLineNo. **/
    PrimeLineNo,
    /** Value is PickedQty. **/
    PickedQty,
    /** Value is PickupDate. **/
    PickupDate,
    /** Value is PickupTime. **/
    PickupTime,
    /** Value is PickupShipmentDefaultWeight. **/
    PickupShipmentDefaultWeight,
    /** Value is PickupStore. **/
    PickupStore,
    /** Value is ProcureFromNode. **/
    ProcureFromNode,
    /** Value is ProductClass. **/
    ProductClass,
    /** Value is PropertyValue. **/
    PropertyValue,
    /** Value is Quantity. **/
    Quantity,
    /** Value is ReleaseNo. **/
    ReleaseNo,
    /** Value is ReadyBy. **/
    ReadyBy,
    /** Value is ReasonCode. **/
    ReasonCode,
    /** Value is ReceiptNo. **/
    ReceiptNo,
    /** Value is ReceivingNode. **/
    ReceivingNode,
    /** Value is ReceivingNodeName. **/
    ReceivingNodeName,
    /** Value is ReceivedQuantity. **/
    ReceivedQuantity,
    /** Value is RequiredQty. **/
    RequiredQty,
    /** Value is ResourcePoolId. **/
    ResourcePoolId,
    /** Value is CapacityOrganizationCode. **/
    CapacityOrganizationCode,
    /** Value is RevisedDeliveryDate. **/
    RevisedDeliveryDate,
    /** Value is RemoveInventoryNodeControl. **/
    RemoveInventoryNodeControl,
    /** Value is SalesOrderNo. **/
    SalesOrderNo,
    /** Value is SellerOrganizationCode. **/
    SellerOrganizationCode,
    /** Value is ShiftKey. **/
    ShiftKey,
    /** Value is ShiftName. **/
    ShiftName,
    /** Value is ShiftStartTime. **/
    ShiftStartTime,
    /** Value is ShiftEndTime. **/
    ShiftEndTime,
    /** Value is ShipDate. **/
    ShipDate,
    /** Value is ShipFromCountry. **/
    ShipFromCountry,
    /** Value is ShipToCountry. **/
    ShipToCountry,
    /** Value is ShipNode. **/
    ShipNode,
    /** Value is ShipmentNo. **/
    ShipmentNo,
    /** Value is ShipmentKey. **/
    ShipmentKey,
    /** Value is ShipmentContainerKey. **/
    ShipmentContainerKey,
    /** Value is ShipmentLineKey. **/
    ShipmentLineKey,
    /** Value is ShipmentLineNo. **/
    ShipmentLineNo,
    /** Value is ShipmentSubLineNo. **/
    ShipmentSubLineNo,
    /** Value is SkipCMSGetOptionsCall. **/
    SkipCMSGetOptionsCall,
    /** Value is ShortageQuantity. **/
    ShortageQuantity,
    /** Value is SupplyType. **/
    SupplyType,
    /** Value is StatusCode. **/
    StatusCode,
    /** Value is StatusQty. **/
    StatusQty,
    /** Value is OMSCalculatedDeliveryDate. **/
    OMSCalculatedDeliveryDate,
    /** Value is SlotFromDate. **/
    SlotFromDate,
    /** Value is SlotToDate. **/
    SlotToDate,
    /** Value is SlotStartTime. **/
    SlotStartTime,
    /** Value is SlotEndTime. **/
    SlotEndTime,
    /** Value is State. **/
    State,
    /** Value is Status. **/
    Status,
    /** Value is StatusMessage. **/
    StatusMessage,
    /** Value is StatusQuantity. **/
    StatusQuantity,
    /** Value is Store. **/
    Store,
    /** Value is ShortageQty. **/
    ShortageQty,
    /** Value is ShortageReason. **/
    ShortageReason,
    /** Value is ShortageReasonCode. **/
    ShortageReasonCode,
    /** Value is SourcingClassification. **/
    SourcingClassification,
    /** Value is SubLineNo. **/
    SubLineNo,
    /** Value is Success. **/
    Success,
    /** Value is TaxName. **/
    TaxName,
    /** Value is TotalNumberOfRecords. **/
    TotalNumberOfRecords,
    /** Value is TotalQuantity. **/
    TotalQuantity,
    /** Value is TotalAlerts. **/
    TotalAlerts,
    /** Value is TrackingNo. **/
    TrackingNo,
    /** Value is UnavailableQty. **/
    UnavailableQty,
    /** Value is UnitOfMeasure. **/
    UnitOfMeasure,
    /** Value is UpdateOrderFulfillment. **/
    UpdateOrderFulfillment,
    /** Value is ZipCode. **/
    ZipCode,
    /** Value is InteractionNo. **/
    InteractionNo,
    /** Value is OrderSource. **/
    OrderSource,
    /** Value is Language. **/
    Language,
    /** Value is NodeServicePickupDowKey. **/
    NodeServicePickupDowKey,
    /** Value is CalendarId. **/
    CalendarId,
    /** Value is CalendarKey. **/
    CalendarKey,
    /** Value is ResetAll. **/
    ResetAll,
    /** Value is QuantityToCancel. **/
    QuantityToCancel,
    /** Value is QuantityReduced. **/
    QuantityReduced,
    /** Value is QueueKey. **/
    QueueKey,
    /** Value is MaxOrderStatus. **/
    MaxOrderStatus,
    /** Value is QueueId. **/
    QueueId,
    /** Value is ShippedQuantity. **/
	ShippedQuantity,
	/** Value is Operation. **/
	Operation,
    /** Value is Value. **/
	Value,
	/** Value is ShortageResolutionReason. **/
	ShortageResolutionReason,
    /** Value is CustomerPickedQuantity. **/
	CustomerPickedQuantity;
}
