/*
 * Copies values from a UTF-8 source properties file into a target file, driven by positional
 * command-line arguments. main picks one of three modes from the first two arguments, builds an
 * instance holding the source and target paths, and calls one update method on it. The two
 * properties modes load both files, change values in memory, and store the whole target back over
 * itself. The XML mode puts one source value into a value attribute and rewrites the file through
 * an identity transform. Checked I/O, parser and transform errors are printed to standard output
 * rather than thrown.
 */
package com.wellato.tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateBuildProperties {

    /**
     * Path of the properties file that values are read from; it is only ever opened for reading.
     */
    private String mSrcPropFile = null;
    
    /**
     * Path of the file that gets rewritten: a properties file in the two prop modes, an XML file
     * in projpropxml mode. It is read first and then overwritten in place.
     */
    private String mTargetPropFile = null;
    
    /**
     * args[0] is prop or xml and args[1] the mode, both matched case-insensitively. For example,
     * prop all a.properties b.properties copies into b every key it already has from a. Too few
     * arguments for the chosen mode ends in an ArrayIndexOutOfBoundsException, since the indexes
     * are read unchecked.
     */
    public static void main(String[] args) {
        
        String lUpdateFileType = args[0];
        
        System.out.println("Update File Type: " + lUpdateFileType);
        
        if("prop".equalsIgnoreCase(lUpdateFileType)) {
            
            String lPropUpdateType = args[1];

            System.out.println("Properties File Update Type: " + lPropUpdateType);
            
            if("all".equalsIgnoreCase(lPropUpdateType)) {

                String lSrcPropsFile = args[2];
                
                System.out.println("Source Properties file: " + lSrcPropsFile);
                
                String lTargetPropsFile = args[3];
                
                System.out.println("Target: " + lTargetPropsFile);
                
                UpdateBuildProperties lUpdateProps = new UpdateBuildProperties(lSrcPropsFile, lTargetPropsFile);
                
                lUpdateProps.updateAllProperties();
                
            } else if("single".equalsIgnoreCase(lPropUpdateType)) {
                System.out.println("inside single");
                String lSrcPropsFile = args[2];
                
                System.out.println("Source Properties file: " + lSrcPropsFile);
                
                String lTargetPropsFile = args[3];
                
                System.out.println("Target: " + lTargetPropsFile);
                
                // Unlike all mode, single sets the named key in the target even when the target
                // lacks it, so this mode can add a new entry.
                String lPropertyName = args[4];
                
                System.out.println("Property Name: " + lPropertyName);
                
                UpdateBuildProperties lUpdateProps = new UpdateBuildProperties(lSrcPropsFile, lTargetPropsFile);
                
                lUpdateProps.updateProperty(lPropertyName);
                
            } else {
                
                System.out.println("****************** ERROR: PLEASE PROVIDE VALID INPUT PARAMEMTERS ******************");
            }
            
        } else if("xml".equalsIgnoreCase(lUpdateFileType)) {
            
            String lXmlUpdateType = args[1];
            
            System.out.println("XML File Update Type: " + lXmlUpdateType);
            
            // The argument order differs here: the property name comes before the target XML file,
            // and args[5] is the value matched against each element's name attribute, as in xml
            // projpropxml a.properties ver build.xml version.
            if("projpropxml".equalsIgnoreCase(lXmlUpdateType)) {
                
                String lSrcPropsFile = args[2];
                
                System.out.println("Source Properties file: " + lSrcPropsFile);
                
                String lPropertyName = args[3];
                
                System.out.println("Property name: " + lPropertyName);
                
                String lTargetXmlFile = args[4];
                
                System.out.println("Target XML File: " + lTargetXmlFile);
                
                String lNameAttribValue = args[5];
                
                System.out.println("XML Attribute Name: " + lNameAttribValue);
                
                UpdateBuildProperties lUpdateProps = new UpdateBuildProperties(lSrcPropsFile, lTargetXmlFile);
               
                lUpdateProps.updateProjectProps(lPropertyName, lNameAttribValue);
                
            } else {
                
                System.out.println("****************** ERROR: PLEASE PROVIDE VALID INPUT PARAMEMTERS ******************");
            }
            
        } else {
            
            System.out.println("****************** ERROR: PLEASE PROVIDE VALID INPUT PARAMEMTERS ******************");
        }
    }
    
    /**
     * Only records the two paths. No file is touched until an update method runs, and each of
     * those opens the files itself.
     */
    public UpdateBuildProperties(String aSrcPropFile, String aTargetPropFile) {
        mSrcPropFile = aSrcPropFile;
        mTargetPropFile = aTargetPropFile;
    }
    
    
    /**
     * Works in two phases: the first try loads both files and closes their streams, and the second
     * writes only if both Properties objects exist. If the key is absent from the source, the
     * target is still stored again, with the same content but re-serialized.
     */
    private void updateProperty(String aPropName) {
        FileInputStream lInputStream = null;
        FileInputStream lBuildInputStream = null;
        FileOutputStream lOutputStream = null;
        Properties lSrcProps = null;
        Properties lTargetProps = null;
        try {
            lInputStream = new FileInputStream(mSrcPropFile);
            lSrcProps = new Properties();            
            // The source is decoded as UTF-8 through a reader, while the target below is loaded
            // from the raw stream, which Properties reads as ISO 8859-1 with unicode escapes.
            lSrcProps.load(new InputStreamReader(lInputStream, "UTF-8"));
            lBuildInputStream = new FileInputStream(mTargetPropFile);
            lTargetProps = new Properties();
            lTargetProps.load(lBuildInputStream);
            
        } catch (IOException e) {            
            System.out.println("Exception while reading/updating properties file: " + e);
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
            if(lBuildInputStream != null) {
                try {
                    lBuildInputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
        } finally {
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e) {
                    System.out.println("Exception while closing properties file: " + e);
                }
            }
            if(lBuildInputStream != null) {
                try {
                    lBuildInputStream.close();
                } catch (IOException e) {
                    System.out.println("Exception while closing properties file: " + e);
                }
            }
        }
        
        try {
            
            // lTargetProps stays null if anything before its creation failed, such as a missing
            // source or target file, and then the target is left untouched.
            if((lSrcProps != null) && (lTargetProps != null)) {
                
                if(lSrcProps.containsKey(aPropName)) {
                    
                    String lValue = lSrcProps.getProperty(aPropName);
                    
                    System.out.println("Value of property " + aPropName + " in source property file: " + lValue);
                    
                    lTargetProps.setProperty(aPropName, lValue);
                    
                } else {
                    
                    System.out.println("Unable to find property " + aPropName + " in source property file...");
                }
                
                // Opening the FileOutputStream truncates the target at once, which is why it
                // happens only after both reads have finished and their streams are closed.
                lOutputStream = new FileOutputStream(mTargetPropFile);
                
                // store writes a timestamp comment line, writes characters outside printable ASCII
                // as unicode escapes, and emits entries in no guaranteed order, so the original
                // file's comments and key order are not kept.
                lTargetProps.store(lOutputStream, null);
                
            } else {
                
                System.out.println("Unable to load property files...");
            }

        } catch (IOException e) {            
            System.out.println("Exception while reading/updating properties file: " + e);
            if(lOutputStream != null) {
                try {
                    lOutputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
        } finally {
            if(lOutputStream != null) {
                try {
                    lOutputStream.close();
                } catch (IOException e) {
                    System.out.println("Exception while closing properties file: " + e);
                }
            }
        }
    }
    
    /**
     * Same load-then-store sequence as updateProperty, but merges every source key in one pass;
     * keys only in the source are ignored and keys only in the target keep their values. For
     * example, source {a=1, b=2} and target {a=0, c=3} give {a=1, c=3}.
     */
    private void updateAllProperties() {
        FileInputStream lInputStream = null;
        FileInputStream lBuildInputStream = null;
        FileOutputStream lOutputStream = null;
        Properties lSrcProps = null;
        Properties lTargetProps = null;
        try {
            lInputStream = new FileInputStream(mSrcPropFile);
            lSrcProps = new Properties();
            lSrcProps.load(new InputStreamReader(lInputStream, "UTF-8"));
            lBuildInputStream = new FileInputStream(mTargetPropFile);
            lTargetProps = new Properties();
            lTargetProps.load(lBuildInputStream);
            
        } catch (IOException e) {
            
            System.out.println("Exception while reading/updating properties file: " + e);
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
            if(lBuildInputStream != null) {
                try {
                    lBuildInputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
        } finally {
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e) {
                    System.out.println("Exception while closing properties file: " + e);
                }
            }
            if(lBuildInputStream != null) {
                try {
                    lBuildInputStream.close();
                } catch (IOException e) {
                    System.out.println("Exception while closing properties file: " + e);
                }
            }
        }
        
        try {
            if((lSrcProps != null) && (lTargetProps != null)) {
                
                // The raw Set and the String cast below rely on every key being a String, which
                // holds because load only creates String keys.
                Set lKeySet = lSrcProps.keySet();
                
                // Only keys already present in the target are overwritten
                for (Iterator lKeyIter = lKeySet.iterator(); lKeyIter.hasNext();) {
                    String lKey = (String) lKeyIter.next();
                    
                    if(lTargetProps.containsKey(lKey)) {
                        lTargetProps.setProperty(lKey, lSrcProps.getProperty(lKey));
                    }
                }
                
                // The target is rewritten even when no key matched, since nothing tracks whether a
                // value changed.
                lOutputStream = new FileOutputStream(mTargetPropFile);
                
                lTargetProps.store(lOutputStream, null);
            }
        } catch (IOException e) {
            
            System.out.println("Exception while reading/updating properties file: " + e);
            if(lOutputStream != null) {
                try {
                    lOutputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
        } finally {
            if(lOutputStream != null) {
                try {
                    lOutputStream.close();
                } catch (IOException e) {
                    System.out.println("Exception while closing properties file: " + e);
                }
            }
        }
    }
    
    /**
     * Looks up aPropName in the source file and writes its value into the value attribute of the
     * first child element of the XML root whose name attribute equals aNameAttribValue.
     */
    private void updateProjectProps(String aPropName, String aNameAttribValue) {
        FileInputStream lInputStream = null;
        Properties lSrcProps = null;
        try {
            // Only the source is read through a stream here; the XML target is parsed by name
            // further down, so lInputStream is the one stream the handlers have to close.
            lInputStream = new FileInputStream(mSrcPropFile);
            lSrcProps = new Properties();
            lSrcProps.load(new InputStreamReader(lInputStream, "UTF-8"));
            
            if(!lSrcProps.containsKey(aPropName)) {
            
                System.out.println("****************** ERROR: GIVEN PROPERTY " + aPropName + " IS NOT PRESENT IN SOURCE PROPERTY FILE ******************");
                return;
            }
            
            String lPropValue = lSrcProps.getProperty(aPropName);
            
            System.out.println("Value of property " + aPropName + " in source property file: " + lPropValue);
            
            // An empty source value ends the method before the XML is parsed, so a blank entry
            // never clears an existing value attribute.
            if("".equals(lPropValue)) {
                
                return;
            }
            
            // setFeature throws ParserConfigurationException if the parser does not support a
            // feature; that lands in the matching catch below and skips the update.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            
            // Do not resolve external entities while parsing the target file
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setXIncludeAware(false);
            docFactory.setExpandEntityReferences(false);
            
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            
            Document doc = docBuilder.parse(mTargetPropFile);
            
            boolean lIsNodeSet = false;
            
            // The root is taken as the document element, so a leading comment, processing
            // instruction or DOCTYPE is skipped.
            Node lPropertiesNode = doc.getDocumentElement();
            
            NodeList lProjPropList = lPropertiesNode.getChildNodes();
            
            if(lProjPropList != null) {
            
                // Only the direct children of the root are scanned, so an element nested deeper is
                // never matched. Text nodes, such as whitespace between elements, fail the type
                // check and are passed over.
                for(int i=0; i<lProjPropList.getLength(); i++) {
                    
                    Node lAttributesNode = lProjPropList.item(i);
                    
                    if(lAttributesNode.getNodeType() == Node.ELEMENT_NODE) {
                        
                        NamedNodeMap lAttributesList = lAttributesNode.getAttributes();
                        
                        // A direct child element without a name attribute is skipped.
                        Node lNameAttrib = lAttributesList.getNamedItem("name");
                        
                        // Names are compared ignoring case, and the loop stops at the first match,
                        // so with elements named version and VERSION only the earlier one in the
                        // document changes.
                        if((lNameAttrib != null) && aNameAttribValue.equalsIgnoreCase(lNameAttrib.getNodeValue())) {
                            
                            // A matching element must also carry a value attribute. The lookup
                            // result is used unchecked.
                            Node lValueAttrib = lAttributesList.getNamedItem("value");
                            
                            lValueAttrib.setNodeValue(lPropValue);
                            
                            lIsNodeSet = true;
                            break;
                        }
                    }
                }
            }
            
            // The file is written back only when an element was changed; otherwise it keeps its
            // original bytes.
            if(lIsNodeSet) {
            
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // A Transformer created without a stylesheet copies its input as is, so the DOM is
                // serialized with the new attribute value and default output settings.
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult result =  new StreamResult(new File(mTargetPropFile));
     
                transformer.transform(source, result);
                
            }
        
        } catch (IOException e) {
            System.out.println("Exception while reading/updating properties file: " + e);
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
        } catch (ParserConfigurationException e) {
            System.out.println("Exception while reading/updating XML file: " + e);
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
        } catch (SAXException e) {
            System.out.println("Exception while reading/updating XML file: " + e);
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
        } catch (TransformerException e) {
            System.out.println("Exception while reading/updating XML file: " + e);
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e1) {
                    System.out.println("Exception while closing properties file: " + e1);
                }
            }
        } finally {
            if(lInputStream != null) {
                try {
                    lInputStream.close();
                } catch (IOException e) {
                    System.out.println("Exception while closing properties file: " + e);
                }
            }
        }
    }
}
