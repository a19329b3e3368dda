/*
 * Turns a parsed DOM document into a map from feature id to Feature, each holding operations keyed
 * by id and built from minVersion and maxVersion attributes. The constructor drives everything
 * through loadFeatures, createFeatureFromNode, createOperationFromNode and versionFromNode in
 * turn.
 */
package com.minonia.p2p.utilities.compatibility;

import com.minonia.p2p.utilities.Version;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Features implements IXMLConstants {
	private Map<String,Feature> featureMap = new HashMap<String,Feature>();

	public Features(Document doc) {
		Element root = doc.getDocumentElement();
		// getElementsByTagName searches all descendants, so feature elements nested at any depth
		// are collected.
		NodeList features = root.getElementsByTagName("feature");
		if (features != null) {
			loadFeatures(features);
		}
	}
	
	public Map<String, Feature> getFeatureMap() {
		return featureMap;
	}

	void loadFeatures(NodeList featureList) {
		for (int i=0; i<featureList.getLength(); i++) {
			Node feature = featureList.item(i);
			String featureName =  feature.getAttributes().getNamedItem("id").getNodeValue();
			if (featureName != null && featureName.length() > 0) {
				Feature featureObject = createFeatureFromNode(feature);
				if (featureObject != null) {
					// A repeated id replaces the earlier entry; features without operations never
					// reach here because createFeatureFromNode returns null for them.
					featureMap.put(featureName, featureObject);
				}
			}
		}
	}

	Feature createFeatureFromNode(Node featureNode) {
		Feature feature = null;
		 NodeList operations = featureNode.getChildNodes();
		 if (operations != null && operations.getLength() > 0) {
			feature = new Feature();
			for (int i=0; i<operations.getLength(); i++) {
				Node operationNode = operations.item(i);
				// Child nodes include text and comment nodes; only direct children named
				// "operation", in any letter case, are read.
				if (operationNode.getNodeName().compareToIgnoreCase("operation") == 0) {
					String operationName =  operationNode.getAttributes().getNamedItem("id").getNodeValue();
					if (operationName != null && operationName.length() > 0) {
						Operation operationObject = createOperationFromNode(operationNode);
						if (operationObject != null) {
							feature.getOperationMap().put(operationName, operationObject);
						}
					}
				}
			}
			if (feature.getOperationMap().size() == 0) {
				feature = null;
			}
		 }
		return feature;
	}

	Operation createOperationFromNode(Node operationNode) {
		Operation operation = null;
		Version min = versionFromNode(operationNode, "minVersion");
		Version max = versionFromNode(operationNode, "maxVersion");
		// versionFromNode never returns null, falling back to Version.EMPTY for an absent
		// attribute, so every operation element with an id yields an Operation.
		if (min != null || max != null) {
			operation = new Operation(min,max);
		}
		return operation;
	}

	Version versionFromNode(Node operationNode, String attributeName) {
		Version result = Version.EMPTY;
		Node versionNode = operationNode.getAttributes().getNamedItem(attributeName);
		if (versionNode != null) {
			result = new Version(versionNode.getNodeValue());
		}
		
		return result;
	}


}
