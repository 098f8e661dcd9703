/*
 * Applies uploaded stock-protection rows, either per country and item or per ship node and item,
 * through multiApi calls. Each Item row's SKU is first looked up with getItemList, and unknown
 * SKUs are skipped. The matching safety-factor list is then queried. An existing record is deleted
 * when the row's Delete flag is Y and changed otherwise, and a missing record is created. Each
 * create, change or delete document is also passed to the StockProtectionQueue service. Row values
 * are escaped and then formatted into fixed XML templates held as constants.
 */
package com.zenvenia.om.api.appconsole;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.dom.YFCNodeList;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

public class ManageUploadStockProtection extends AbstractCustomAPI {

    private static YFCLogCategory LOG = YFCLogCategory.instance(ManageUploadStockProtection.class);
    
    /**
     * Fixed multiApi request templates. Each %s is filled by String.format with an already escaped
     * row value, so the request stays well-formed when a value holds a quote or an angle bracket.
     * This one takes only the SKU, and the organization code is fixed in the template.
     */
    private static final String GET_ITEM_LIST_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='N' Name='getItemList'><Input><Item ItemID='%s' OrganizationCode='Zenvenia' /></Input></API>\r\n"+
            "</MultiApi>";
    
    
    /**
     * Country templates take CountryCode then ItemID. The change, create and delete variants add
     * SafetyQuantity then Restricted, and the format calls below pass their arguments in exactly
     * this order, so reordering the attributes here means reordering those calls too.
     */
    private static final String GET_COUTNRY_ITEM_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='getCountryItemSafetyFactorList'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' /></Input></API></MultiApi>";
   
    private static final String CHANGE_COUTNRY_ITEM_MULTIAPI_INPUT = "<MultiApi> <API IsExtendedDbApi='Y' Name='changeCountryItemSafetyFactor'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' SafetyQuantity='%s' Restricted='%s' /></Input></API></MultiApi>";
    
    private static final String CREATE_COUTNRY_ITEM_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='createCountryItemSafetyFactor'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' SafetyQuantity='%s' Restricted='%s'/></Input></API></MultiApi>";
    
    private static final String DELETE_COUTNRY_ITEM_MULTIAPI_INPUT = "<MultiApi> <API IsExtendedDbApi='Y' Name='deleteCountryItemSafetyFactor'><Input><CountryItemSafetyFactor CountryCode='%s' ItemID='%s' SafetyQuantity='%s' Restricted='%s' /></Input></API></MultiApi>";
    
    /**
     * Node templates mirror the country ones, with ShipNode in place of CountryCode and the same
     * argument order.
     */
    private static final String GET_NODE_ITEM_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='getNodeItemSafetyFactorList'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' /></Input></API></MultiApi>";
    
    private static final String CHANGE_NODE_ITEM_MULTIAPI_INPUT = "<MultiApi> <API IsExtendedDbApi='Y' Name='changeNodeItemSafetyFactor'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' SafetyQuantity='%s'  Restricted='%s' /></Input></API></MultiApi>";
    
    private static final String DELETE_NODE_ITEM_MULTIAPI_INPUT = "<MultiApi> <API IsExtendedDbApi='Y' Name='deleteNodeItemSafetyFactor'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' SafetyQuantity='%s'  Restricted='%s' /></Input></API></MultiApi>";
    
    private static final String CREATE_NODE_ITEM_MULTIAPI_INPUT = "<MultiApi><API IsExtendedDbApi='Y' Name='createNodeItemSafetyFactor'><Input><NodeItemSafetyFactor ShipNode='%s' ItemID='%s' SafetyQuantity='%s' Restricted='%s' /></Input></API></MultiApi>";
    
    /**
     * 
     * @param env YFSEnvironment
     * @param inDoc Input document that has the list of Country Items to be uploaded in stock protection
     */
    @SDFComponent(flows = { "BRB_APPCONSOLE_UPLOAD->CountryItemSafetyFactorUpload" })
    public void executeCountryItemStockProtection(YFSEnvironment env, Document inDoc) {
        LOG.beginTimer("ManageUploadStockProtection : executeCountryItemStockProtection");
        LOG.verbose("ManageUploadStockProtection : executeCountryItemStockProtection Input:" + GeneralUtils.convertDocToString(inDoc));
        String countryCodeValue,skuValue,restrictedValue,safetyQuantityValue,deleteValue;
        // Rows are processed in document order with the same env. Nothing here catches exceptions,
        // so an API call that fails in one row ends the loop for all later rows.
        YFCNodeList<YFCElement> uploadedexcelItemList=YFCDocument.getDocumentFor(inDoc).getDocumentElement().getElementsByTagName("Item");
        // Processing starts only when at least one Item element exists, so an empty upload just
        // opens and closes the timer.
        if(uploadedexcelItemList.getLength()>0 && uploadedexcelItemList!=null){
            for(YFCElement eachyfcelement:uploadedexcelItemList){
                // Values placed into XML templates are escaped first. The Delete flag is left raw
                // because it is only compared and never formatted into a request.
                countryCodeValue=escapeXmlAttribute(eachyfcelement.getAttribute("CountryCode"));
                skuValue=escapeXmlAttribute(eachyfcelement.getAttribute("SKU"));
                restrictedValue=escapeXmlAttribute(eachyfcelement.getAttribute("Restricted"));
                safetyQuantityValue=escapeXmlAttribute(eachyfcelement.getAttribute("SafetyQuantity"));
                deleteValue=eachyfcelement.getAttribute("Delete");
                
                // The SKU is sent as the ItemID for getItemList, and every later request uses this
                // same SKU, not the ItemID returned.
                String getItemListMultiApiInput = String.format(GET_ITEM_LIST_MULTIAPI_INPUT,skuValue); 
                Document getItemListMultiApiInputDoc=YFCDocument.getDocumentFor(getItemListMultiApiInput).getDocument();
                Document getItemListMultiApiOutputDoc=invokeAPI(env, "multiApi", getItemListMultiApiInputDoc);
                // Only the ItemID attribute is read from the getItemList output. The YFCDocument
                // built next serves only the verbose log line.
                String itemID=GeneralUtils.extractAttribute(getItemListMultiApiOutputDoc,"/MultiApi/API/Output/ItemList/Item/@ItemID");
                YFCDocument yfcgetItemListMultiApiOutputDoc=YFCDocument.getDocumentFor(getItemListMultiApiOutputDoc);
                LOG.verbose("yfcgetItemListMultiApiOutputDoc "+yfcgetItemListMultiApiOutputDoc);
                // A SKU for which getItemList yields no ItemID skips the row entirely, with no
                // safety-factor query, write or queue message.
                if(GeneralUtils.isValidString(itemID)){
                
                    String getCountryItemMultiApiInput = String.format(GET_COUTNRY_ITEM_MULTIAPI_INPUT,countryCodeValue,skuValue);
                    Document getCountryItemMultiApiInputDoc=YFCDocument.getDocumentFor(getCountryItemMultiApiInput).getDocument();
                    if(LOG.isVerboseEnabled()){
                        LOG.verbose("getCountryItemMultiApiInput "+getCountryItemMultiApiInput);
                        LOG.verbose("countryCodeValue "+countryCodeValue+"skuValue "+skuValue+
                                "restrictedValue "+restrictedValue+"safetyQuantityValue "+
                                safetyQuantityValue);
                    }
                    Document getCountryItemMultiApiOutputDoc=invokeAPI(env, "multiApi", getCountryItemMultiApiInputDoc);
                    // The returned record is checked only for a CountryCode. Its SafetyQuantity
                    // and Restricted are not compared with the upload, so a change is sent even
                    // when nothing differs.
                    String countryCode=GeneralUtils.extractAttribute(getCountryItemMultiApiOutputDoc,"/MultiApi/API/Output/CountryItemSafetyFactorList/CountryItemSafetyFactor/@CountryCode");
                    // An existing record is recognised by a CountryCode in the list output, which
                    // leads to delete or change. Otherwise the create branch runs.
                    if(GeneralUtils.isValidString(countryCode)){
                        // The match ignores case, so both Y and y delete. Any other value,
                        // including an absent attribute, falls through to change.
                        if("Y".equalsIgnoreCase(deleteValue)){
                            // The delete request still carries the row's SafetyQuantity and
                            // Restricted values alongside the two keys.
                            String deleteCountryItemMultiApiInput = String.format(DELETE_COUTNRY_ITEM_MULTIAPI_INPUT,countryCodeValue,skuValue,safetyQuantityValue,restrictedValue);
                            Document deleteCountryItemMultiApiInputDoc=YFCDocument.getDocumentFor(deleteCountryItemMultiApiInput).getDocument();
                            Document deleteCountryItemMultiApiOutputDoc=invokeAPI(env, "multiApi", deleteCountryItemMultiApiInputDoc);
                            // The delete branch hands its request document to
                            // StockProtectionQueue, while the change and create branches hand over
                            // the API output document.
                            invokeService(env, CallServiceEnum.StockProtectionQueue.name(), deleteCountryItemMultiApiInputDoc);
                            if(LOG.isVerboseEnabled()){
                                LOG.verbose("deleteCountryItemMultiApiInput "+deleteCountryItemMultiApiInput);
                                LOG.verbose("deleteCountryItemMultiApiOutputDoc "+YFCDocument.getDocumentFor(deleteCountryItemMultiApiOutputDoc));
                            }
                        }
                        else{
                            // SafetyQuantity and Restricted are sent exactly as uploaded, apart
                            // from escaping. The quantity is not parsed or range-checked here.
                            String changeCountryItemMultiApiInput = String.format(CHANGE_COUTNRY_ITEM_MULTIAPI_INPUT,countryCodeValue,skuValue,safetyQuantityValue,restrictedValue);
                            Document changeCountryItemMultiApiInputDoc=YFCDocument.getDocumentFor(changeCountryItemMultiApiInput).getDocument();
                            Document changeCountryItemMultiApiOutputDoc=invokeAPI(env, "multiApi", changeCountryItemMultiApiInputDoc);
                            invokeService(env, CallServiceEnum.StockProtectionQueue.name(), changeCountryItemMultiApiOutputDoc);
                            if(LOG.isVerboseEnabled()){
                                LOG.verbose("changeCountryItemMultiApiInput "+changeCountryItemMultiApiInput);
                                LOG.verbose("changeCountryItemMultiApiOutputDoc "+YFCDocument.getDocumentFor(changeCountryItemMultiApiOutputDoc));
                            }
                        }
                    }else{
                        // The Delete flag is not consulted when no record exists, so a row marked
                        // Y for a missing record still creates one. Example: CountryCode GB, SKU
                        // X1, SafetyQuantity 5 and Restricted N yield a
                        // createCountryItemSafetyFactor input with CountryCode='GB' ItemID='X1'
                        // SafetyQuantity='5' Restricted='N'.
                        String createCountryItemMultiApiInput = String.format(CREATE_COUTNRY_ITEM_MULTIAPI_INPUT,countryCodeValue,skuValue,safetyQuantityValue,restrictedValue);
                        Document createCountryItemMultiApiInputDoc=YFCDocument.getDocumentFor(createCountryItemMultiApiInput).getDocument();
                        Document createCountryItemMultiApiOutputDoc=invokeAPI(env, "multiApi", createCountryItemMultiApiInputDoc);
                        invokeService(env, CallServiceEnum.StockProtectionQueue.name(), createCountryItemMultiApiOutputDoc);
                        if(LOG.isVerboseEnabled()){
                            LOG.verbose("createCountryItemMultiApiInput "+createCountryItemMultiApiInput);
                            LOG.verbose("createCountryItemMultiApiOutputDoc "+YFCDocument.getDocumentFor(createCountryItemMultiApiOutputDoc));
                        }
                    }
                }
            }
        }
        LOG.endTimer("ManageUploadStockProtection : executeCountryItemStockProtection");
    }
    
    /**
     * 
     * @param env YFSEnvironment
     * @param inDoc Input document that has the list of Node Items to be uploaded in stock protection
     */
    @SDFComponent(flows = { "BRB_APPCONSOLE_UPLOAD->NodeItemSafetyFactorUpload" })
    public void executeNodeItemStockProtection(YFSEnvironment env, Document inDoc) {
        LOG.beginTimer("ManageUploadStockProtection : executeNodeItemStockProtection");
        LOG.verbose("ManageUploadStockProtection : executeNodeItemStockProtection Input"+GeneralUtils.convertDocToString(inDoc));
        String shipNodeValue,skuValue,restrictedValue,safetyQuantityValue,deleteValue;
        YFCNodeList<YFCElement> uploadedexcelItemList=YFCDocument.getDocumentFor(inDoc).getDocumentElement().getElementsByTagName("Item");
        if(uploadedexcelItemList.getLength()>0 && uploadedexcelItemList!=null){
            for(YFCElement eachyfcelement:uploadedexcelItemList){
                // The uploaded StoreCode column supplies the ShipNode. Apart from that, the node
                // flow follows the same lookup, branch and queue steps as the country flow.
                shipNodeValue=escapeXmlAttribute(eachyfcelement.getAttribute("StoreCode"));
                skuValue=escapeXmlAttribute(eachyfcelement.getAttribute("SKU"));
                restrictedValue=escapeXmlAttribute(eachyfcelement.getAttribute("Restricted"));
                safetyQuantityValue=escapeXmlAttribute(eachyfcelement.getAttribute("SafetyQuantity"));
                // Delete again stays unescaped because it only drives the choice of branch.
                deleteValue=eachyfcelement.getAttribute("Delete");
                String getItemListMultiApiInput = String.format(GET_ITEM_LIST_MULTIAPI_INPUT,skuValue); 
                Document getItemListMultiApiInputDoc=YFCDocument.getDocumentFor(getItemListMultiApiInput).getDocument();
                Document getItemListMultiApiOutputDoc=invokeAPI(env, "multiApi", getItemListMultiApiInputDoc);
                String itemID=GeneralUtils.extractAttribute(getItemListMultiApiOutputDoc,"/MultiApi/API/Output/ItemList/Item/@ItemID");
                YFCDocument yfcgetItemListMultiApiOutputDoc=YFCDocument.getDocumentFor(getItemListMultiApiOutputDoc);
                LOG.verbose("yfcgetItemListMultiApiOutputDoc "+yfcgetItemListMultiApiOutputDoc);
                if(GeneralUtils.isValidString(itemID)){
                    String getNodeItemMultiApiInput = String.format(GET_NODE_ITEM_MULTIAPI_INPUT,shipNodeValue,skuValue);
                    Document getNodeItemMultiApiInputDoc=YFCDocument.getDocumentFor(getNodeItemMultiApiInput).getDocument();
                    if(LOG.isVerboseEnabled()){
                        LOG.verbose("getNodeItemMultiApiInput "+getNodeItemMultiApiInput);
                        LOG.verbose("countryCodeValue "+shipNodeValue+"skuValue "+skuValue+
                                "restrictedValue "+restrictedValue+"safetyQuantityValue "+
                                safetyQuantityValue);
                    }
                    Document getNodeItemMultiApiOutputDoc=invokeAPI(env, "multiApi", getNodeItemMultiApiInputDoc);
                    String shipNode=GeneralUtils.extractAttribute(getNodeItemMultiApiOutputDoc,"/MultiApi/API/Output/NodeItemSafetyFactorList/NodeItemSafetyFactor/@ShipNode");
                    // A ShipNode in the list output marks an existing node record. Its absence
                    // leads to create, again without checking Delete.
                    if(GeneralUtils.isValidString(shipNode)){
                        if("Y".equalsIgnoreCase(deleteValue)){
                            String deleteNodeItemMultiApiInput = String.format(DELETE_NODE_ITEM_MULTIAPI_INPUT,shipNodeValue,skuValue,safetyQuantityValue,restrictedValue);
                            Document deleteNodeItemMultiApiInputDoc=YFCDocument.getDocumentFor(deleteNodeItemMultiApiInput).getDocument();
                            Document deleteNodeItemMultiApiOutputDoc=invokeAPI(env, "multiApi", deleteNodeItemMultiApiInputDoc);
                            // As in the country flow, delete queues the request document, while
                            // change and create below queue the API output.
                            invokeService(env, CallServiceEnum.StockProtectionQueue.name(), deleteNodeItemMultiApiInputDoc);
                            if(LOG.isVerboseEnabled()){
                                LOG.verbose("deleteNodeItemMultiApiInput "+deleteNodeItemMultiApiInput);
                                LOG.verbose("deleteNodeItemMultiApiOutputDoc "+YFCDocument.getDocumentFor(deleteNodeItemMultiApiOutputDoc));
                            }
                        }
                        else{
                            String changeNodeItemMultiApiInput = String.format(CHANGE_NODE_ITEM_MULTIAPI_INPUT,shipNodeValue,skuValue,safetyQuantityValue,restrictedValue);
                            Document changeNodeItemMultiApiInputDoc=YFCDocument.getDocumentFor(changeNodeItemMultiApiInput).getDocument();
                            Document changeNodeItemMultiApiOutputDoc=invokeAPI(env, "multiApi", changeNodeItemMultiApiInputDoc);
                            invokeService(env, CallServiceEnum.StockProtectionQueue.name(), changeNodeItemMultiApiOutputDoc);
                            if(LOG.isVerboseEnabled()){
                                LOG.verbose("changeNodeItemMultiApiInput "+changeNodeItemMultiApiInput);
                                LOG.verbose("changeNodeItemMultiApiOutputDoc "+YFCDocument.getDocumentFor(changeNodeItemMultiApiOutputDoc));
                            }
                        }
                    }else{
                        // Example: StoreCode S01, SKU X1, SafetyQuantity 0 and Restricted Y
                        // produce createNodeItemSafetyFactor with ShipNode='S01' ItemID='X1'
                        // SafetyQuantity='0' Restricted='Y', and that call's output is then
                        // queued.
                        String createNodeItemMultiApiInput = String.format(CREATE_NODE_ITEM_MULTIAPI_INPUT,shipNodeValue,skuValue,safetyQuantityValue,restrictedValue);
                        Document createNodeItemMultiApiInputDoc=YFCDocument.getDocumentFor(createNodeItemMultiApiInput).getDocument();
                        Document createNodeItemMultiApiOutputDoc=invokeAPI(env, "multiApi", createNodeItemMultiApiInputDoc);
                        invokeService(env, CallServiceEnum.StockProtectionQueue.name(), createNodeItemMultiApiOutputDoc);
                        if(LOG.isVerboseEnabled()){
                            LOG.verbose("createNodeItemMultiApiInput "+createNodeItemMultiApiInput);
                            LOG.verbose("createNodeItemMultiApiOutputDoc "+YFCDocument.getDocumentFor(createNodeItemMultiApiOutputDoc));
                        }
                    }
                }
            }
        }
        // The label matches the one passed to beginTimer at the start of the method, which is how
        // the two timer calls pair up.
        LOG.endTimer("ManageUploadStockProtection : executeNodeItemStockProtection");
    }

    // Escapes an uploaded value so it cannot break out of a single-quoted XML attribute
    private static String escapeXmlAttribute(String value) {
        // A null attribute passes through as null, and String.format then writes the text null
        // into the template.
        if (value == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the entities produced by the later replacements
        // would be escaped again, giving "&amp;lt;" instead of "&lt;". Example: "A'B<C" becomes
        // "A&apos;B&lt;C".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
