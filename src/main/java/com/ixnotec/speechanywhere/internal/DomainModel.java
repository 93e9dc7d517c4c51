/*
 * Holds a snapshot of the speech recognition setup: language, topic, autotext filters that map a
 * key to a list of values, application command info and a list of nodes. It passes through Android
 * Parcels, and the Parcel constructor reads the fields back in exactly the order writeToParcel
 * writes them. getDifference compares this model with another and reports whether the other must
 * be sent as an update or forces a re-initialization. clone copies the filter lists and clones the
 * nodes and the command info.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.ixnotec.speechanywhere.internal.applicationcommands.ApplicationCommandsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DomainModel implements Parcelable {
	public String language;
	public String topic;
	public HashMap<String, List<String>> autotextFilters;
	public ApplicationCommandsInfo applicationCommandsInfo;
	/**
	 * Order matters here because getDifference compares concept names position by position.
	 */
	List<Node> nodes;
	
	
	/**
	 * Creates an empty Domain Model
	 */
	public DomainModel() {
		super();
		
		this.language = "";
		this.topic = "";
		this.autotextFilters = new HashMap<String, List<String>>();
		this.applicationCommandsInfo = new ApplicationCommandsInfo();
		nodes = new ArrayList<Node>();
	}
	
	/**
	 * Keeps the given collections by reference; clone passes freshly built copies here.
	 */
	public DomainModel(String language, String topic,
			HashMap<String, List<String>> filters,
			ApplicationCommandsInfo applicationCommandsInfo, List<Node> nodes){
		super();
		this.language = language;
		this.topic = topic;
		this.autotextFilters = filters;
		this.applicationCommandsInfo = applicationCommandsInfo;
		this.nodes = nodes;	
	}

	/**
	 * Reads in writeToParcel's order: language, topic, the filter count, then for each filter its
	 * key, value count and values, then the node count and nodes, then command info. Changing the
	 * order on one side only breaks the restore.
	 */
	public DomainModel(Parcel source){
	  Logger.t("GUI", "(DomainModel) restoring", this.getClass().getSimpleName(),"DomainModel",20);
      this.language = source.readString();
      this.topic = source.readString();
      	
      
      this.autotextFilters = new HashMap<String, List<String>>();
      int autotextFiltersSize = source.readInt();
      for (int i = 0; i < autotextFiltersSize; i++) {
    	  String key = source.readString();
    	  int num = source.readInt();
    	  // Restored filter lists are always ArrayLists, whatever List type was saved.
    	  ArrayList<String> vals = new ArrayList<String>();
    	  for (int j = 0; j < num; j++) {
    		  vals.add(source.readString());
    	  }
    	  this.autotextFilters.put(key, vals);
      }
      
      int nodesSize = source.readInt();
      this.nodes = new ArrayList<Node>();
      for (int i = 0; i < nodesSize; i++) {
    	  this.nodes.add(new Node(source));
      }
      
      this.applicationCommandsInfo = new ApplicationCommandsInfo(source);
      Logger.t("GUI", "(DomainModel) restored", this.getClass().getSimpleName(),"DomainModel",25);
	}	

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags){
		Logger.t("GUI", "(DomainModel) saving", this.getClass().getSimpleName(),"writeToParcel",31);
		dest.writeString(this.language);
		dest.writeString(this.topic);
		// Each count is written before its entries so the reader knows how many to read back.
		dest.writeInt(this.autotextFilters.size());
		for (String key : this.autotextFilters.keySet()) {
			dest.writeString(key);
			dest.writeInt(this.autotextFilters.get(key).size());
			for (String val : this.autotextFilters.get(key)) {
				dest.writeString(val);
			}
		}
		
		dest.writeInt(this.nodes.size());
		for (Node node : this.nodes) {
			node.writeToParcel(dest, flags);
		}
		this.applicationCommandsInfo.writeToParcel(dest, flags);
	      Logger.t("GUI", "(DomainModel) saved", this.getClass().getSimpleName(),"writeToParcel",36);
	}	
	
	public static final Parcelable.Creator<DomainModel> CREATOR
	  = new Parcelable.Creator<DomainModel>() {
			public DomainModel createFromParcel(Parcel in) {
				return new DomainModel(in);
			}

			public DomainModel[] newArray(int size) {
				return new DomainModel[size];
			}
		};
	
	/**
	 * Returns a pair with the second element telling if a re-initialization is needed between the two input objects, and the first
	 * element the second Domain Model if an update OR a re-initialization is needed, or null otherwise.
	 * @param otherDomainModel the Domain Model to compare with
	 * @param use13server whether node changes require a re-initialization instead of an update
	 * @return the pair described above
	 */
	public Pair<DomainModel, Boolean> getDifference(DomainModel otherDomainModel, boolean use13server) {
		
		// Example: language, topic and filters match but one node's concept name differs; with
		// use13server false only needsUpdate is set and the result is (other, false), with
		// use13server true it is (other, true).
		boolean needsUpdate = false;
		boolean needsReinit = false;
		
		// Check if re-init is needed
		if (!TextUtils.equals(this.language, otherDomainModel.language)) {
			needsReinit = true;
		}
		if (!TextUtils.equals(this.topic, otherDomainModel.topic)) {
			needsReinit = true;
		}
		// Nodes match by concept name in order, and two nulls count as equal; a different node
		// count or the first mismatch counts as a node change.
		if (this.nodes.size() == otherDomainModel.nodes.size()) {
			for (int i = 0; i < this.nodes.size(); i++) {
				if ((this.nodes.get(i).conceptName == null && otherDomainModel.nodes.get(i).conceptName == null) ||
						(this.nodes.get(i).conceptName != null && this.nodes.get(i).conceptName.equals(otherDomainModel.nodes.get(i).conceptName))) {
					continue;
				}
				else {
					if (use13server) {
						needsReinit = true;
					}
					else {
						needsUpdate = true;
					}
					break;
				}
			}
		}
		else {
			if (use13server) {
				needsReinit = true;
			}
			else {
				needsUpdate = true;
			}
		}
		// Any filter difference forces a re-initialization whatever the server flag: a different
		// key count, lists that differ in size or content, or a key with a list on one side only
		// (get returns null for a key missing from the other map).
		if (this.autotextFilters.keySet().size() == otherDomainModel.autotextFilters.keySet().size()) {
			Set<String> keys = this.autotextFilters.keySet();
			for (String key : keys) {
				List<String> thisValues = this.autotextFilters.get(key);
				List<String> otherValues = otherDomainModel.autotextFilters.get(key);
				if (thisValues == null && otherValues == null) {
					continue;
				}
				else if (thisValues != null && otherValues != null) {
					if (thisValues.size() == otherValues.size()) {
						for (int i = 0; i < thisValues.size(); i++) {
							if (!thisValues.get(i).equals(otherValues.get(i))) {
								needsReinit = true;
								break;
							}
						}
					} else {
						needsReinit = true;
						break;
					}
				}
				else {
					needsReinit = true;
					break;
				}
			}
		}
		else {
			needsReinit = true;
		}
		// Differences in command info, judged by ApplicationCommandsInfo.equals, only ask for an
		// update.
		if (!this.applicationCommandsInfo.equals(otherDomainModel.applicationCommandsInfo)) {
			needsUpdate = true;
		}
		
		
		// With neither flag set the result is (null, false), meaning there is nothing to send.
		if (!needsUpdate && !needsReinit) {
			return new Pair<DomainModel, Boolean>(null, false);
		}
				
		// The first element is non-null whenever either flag is set; the second is true only when
		// a re-initialization is needed.
		return new Pair<DomainModel, Boolean>(otherDomainModel, needsReinit);

	}

	@Override
	public Object clone() {
		// Each filter list is copied value by value, so later edits to this model's lists do not
		// reach the clone; the strings are shared, as Java strings are immutable.
		HashMap<String, List<String>> newAutotextFilters = new HashMap<String, List<String>>();
		Set<String> keys = this.autotextFilters.keySet();
		for (String key : keys) {
			List<String> newValues = new ArrayList<String>();
			for (String value : this.autotextFilters.get(key)) {
				newValues.add(value);
			}
			newAutotextFilters.put(key, newValues);
		}
		
		List<Node> newNodes = new ArrayList<Node>();
		for (Node node : this.nodes) {
			// How deep each node copy goes depends on Node.clone.
			newNodes.add((Node) node.clone());
		}
		
		return new DomainModel(this.language, this.topic, newAutotextFilters, (ApplicationCommandsInfo) this.applicationCommandsInfo.clone(), newNodes);
	}

	
}
