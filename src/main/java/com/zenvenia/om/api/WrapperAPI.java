package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;

import static com.zenvenia.om.common.GeneralUtils.getBooleanValue;

/**
 * Configuration-driven wrapper that calls the services named in its properties.
 */
public class WrapperAPI extends AbstractCustomAPI {

    //property names
    public static final String TARGET_SERVICE_NAME = "TARGET_SERVICE_NAME";
    public static final String OUTPUT_CONTENT_PROPERTY = "PASS_INPUT_AS_RESPONSE";

    private static final YFCLogCategory LOGGER = YFCLogCategory.instance(WrapperAPI.class);

    @SDFComponent(flows = {
            //BRB_FULFILMENT
            "BRB_FULFILMENT->HandleSalesOrderCreate",
            "BRB_FULFILMENT->MassageAndPublishReadyToCollectData",
            //BRB_HUB_FULFILMENT
            "BRB_HUB_FULFILMENT->AcknowledgeReleaseFromSAP_Async_EX",
            "BRB_HUB_FULFILMENT->MassageAndPublishSOReleaseData",
            "BRB_HUB_FULFILMENT->ProcessShortPickFromSAP_Async_EX",
            "BRB_HUB_FULFILMENT->RecordShipConfirmFromSAP_Async_EX",
            //BRB_HUB_TO_FULFILMENT
            "BRB_HUB_TO_FULFILMENT->AcknowledgeTOReleaseFromSAP_Async_EX",
            "BRB_HUB_TO_FULFILMENT->MassageAndPublishTOReleaseData",
            "BRB_HUB_TO_FULFILMENT->ProcessTOShortPickFromSAP_Async_EX",
            "BRB_HUB_TO_FULFILMENT->RecordTOShipConfirmFromSAP_Async_EX",
            //BRB_MASTER_DATA
            "BRB_MASTER_DATA->CatalogueFeed_Async_EX",
            "BRB_MASTER_DATA->StoreCalendarFeed_Async_EX",
            "BRB_MASTER_DATA->StoreFeed_Async_EX",
            //BRB_ORDER_MANAGEMENT
            "BRB_ORDER_MANAGEMENT->AddNotesToOrder_Async_EX",
            "BRB_ORDER_MANAGEMENT->MassageAndPublishCancelData",
            "BRB_ORDER_MANAGEMENT->NotifyRevisedCollectionDate",
            "BRB_ORDER_MANAGEMENT->PublishRevisedCollectionDate",
            //BRB_PROMISING
            "BRB_PROMISING->GetDeliveryOption_CallCenter",
            "BRB_PROMISING->NotifyMissedPromise",
            //BRB_PROTECTION_RESTRICTION
            "BRB_PROTECTION_RESTRICTION->AddProtectionRestrictionRule",
            //BRB_RETURNS_PROCESSING
            "BRB_RETURNS_PROCESSING->MassageAndPublishROCreateData",
            "BRB_RETURNS_PROCESSING->MassageAndPublishReturnReceiveData",
            "BRB_RETURNS_PROCESSING->ReceiveReturnFromSAP_Async_EX",
            //BRB_STORE_FULFILMENT
            "BRB_STORE_FULFILMENT->MassageAndPublishSOStorePickData",
            "BRB_STORE_FULFILMENT->MassageAndPublishSOStoreShipData",
            "BRB_STORE_FULFILMENT->MassageAndPublishSOStoreShortageData",
            //BRB_STORE_RECEIVE
            "BRB_STORE_RECEIVE->MassageAndPublishTOReceiveData",
            "BRB_STORE_RECEIVE->ProcessReceiveFromSAP_Async_EX",
            "BRB_STORE_RECEIVE->ProcessTOReceiveInternal_Async",
            //BRB_STORE_TO_FULFILMENT
            "BRB_STORE_TO_FULFILMENT->MassageAndPublishTOStorePickData",
            "BRB_STORE_TO_FULFILMENT->MassageAndPublishTOStoreShipData",
            "BRB_STORE_TO_FULFILMENT->MassageAndPublishTOStoreShortageData"
      })
    public Document executeService(YFSEnvironment env, Document inputDocument) {

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("executeService input:" + GeneralUtils.convertDocToString(inputDocument));
        }
        //fetch services that needs to be invoked
        List<String> targetServices = getTargetServicesToCall();
        //if services found (defined via TARGET_SERVICE_NAME properties) - call them one by one
        Document outputDocument = null;
        // Every service receives the same input document, in the order of the numbers in their
        // property names, and only the last service's output is kept. With no TARGET_SERVICE_NAME
        // properties, the output stays null unless PASS_INPUT_AS_RESPONSE is set.
        for (String serviceName: targetServices) {
            outputDocument = invokeService(env, serviceName, inputDocument);
        }
        //there are use cases when we need to pass input as output.
        //if <Property name="PASS_INPUT_AS_RESPONSE" value="true"/> - we will do that!
        String sendInputAsResponse = getProperty(OUTPUT_CONTENT_PROPERTY);
        // When true, the input document replaces the last service's output, but all target
        // services still run first.
        if (getBooleanValue(sendInputAsResponse)) {
            outputDocument = inputDocument;
        }

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Execute Service output:" + GeneralUtils.convertDocToString(outputDocument));
        }
        return outputDocument;
    }

    /**
     * Collects the value of every property whose key starts with TARGET_SERVICE_NAME, e.g.
     * TARGET_SERVICE_NAME_1 and TARGET_SERVICE_NAME_2, ordered by key length and then by key, so
     * TARGET_SERVICE_NAME_2 comes before TARGET_SERVICE_NAME_10. A key or value that is not a
     * String throws ClassCastException.
     */
    private List<String> getTargetServicesToCall() {
        Map<String, String> targetServices = new TreeMap<>(
                Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        //fetch values of all properties whose names start with TARGET_SERVICE_NAME
        if (getProperties() != null) {
            for (Map.Entry<Object, Object> property : getProperties().entrySet()) {
                String key = (String)property.getKey();
                if (key.startsWith(TARGET_SERVICE_NAME)) {
                    String serviceName = (String) property.getValue();
                    targetServices.put(key, serviceName);
                }
            }
        }
        return new ArrayList<>(targetServices.values());
    }
    
    /**
     * Marks the environment rollback-only before rethrowing, so the enclosing transaction cannot
     * commit work done by services that ran before the failure. Because of precise rethrow, only
     * unchecked exceptions can reach this catch.
     */
    public Document executeServiceWithExplicitRollback(YFSEnvironment env, Document docInXML) {
		LOGGER.verbose("Inside executeServiceWithExplicitRollback() :: Start");

		Document outputDoc = docInXML;
		try {
			outputDoc = WrapperAPI.this.executeService(env, docInXML);
		} catch (Exception e) {
			env.setRollbackOnly(true);

			// rethrowing the exception
			throw e;
		}

		LOGGER.verbose("Inside executeServiceWithExplicitRollback() :: End");
		return outputDoc;
	}
}
