/*
 * Holds the metadata of one database column together with flags that drive generated add, edit,
 * list and search behaviour. getTypeName turns the JDBC type code into a name through
 * TypeMappings. setInpType also turns on the matching checkbox, password or textarea flag.
 * getGenFun fills in a default generator function when uuid is set. appendDataType and appendMsg
 * build comma-separated lists.
 */
package com.raltaro.codegen;

import org.apache.commons.lang.StringUtils;

public class Column {
	/** Column name */
	private String name;
	/** JDBC type */
	private int type;
	/** Length */
	private Integer length;
	private Integer scale;
	/** Nullable */
	private boolean nullable = true;
	/** true - 通常实体表映射 false - 仅动态sql返回类型映射 */
	private boolean flag = false;
	/** Description */
	private String des;
	/** default value */
	private String def;
	/** Is the primary key */
	private boolean pk;
	/** Is search item? */
	private boolean simpleSearch;
	private boolean search;

	/** add item? */
	private boolean add = true;
	/** edit item? */
	private boolean edit = true;
	/** list item? */
	private boolean list = true;
	/**
	 * Turned on either directly or by setInpType("checkbox"); setInpType never turns it off.
	 */
	private boolean checkbox = false;
	private boolean password = false;
	/** blob item? */
	private boolean be = false;
	/** 列表的查询下拉框：和selectsql二选一 */
	@Deprecated
	private String listbox;
	/** 列表的查询下拉框：key=value:key,key,key */
	@Deprecated
	private String listboxvalue;
	/** 用户自定义增删改编辑页面控件的下拉框：key=value:key,key,key */
	private String select;
	/** 用户自定义列表查询页面控件的下拉框：和listbox二选一 */
	private String selectsql;
	/** 是否唯一值 */
	private boolean unique;

	/** 字段默认排序asc or desc */
	private String sort;

	/** 是否自动生成 */
	private boolean uuid;

	/** 自动生成值的数据库函数 */
	private String genFun;

	/** 输入类型是否是文本域 */
	private boolean textarea;

	/**
	 * Comma-separated list built by appendDataType, for example "a,b" after appending "a" and then
	 * "b".
	 */
	private String dataType;

	/**
	 * Comma-separated list built by appendMsg, joined the same way as dataType.
	 */
	private String msg;

	/** 输入类型 checkbox、password、textarea */
	private String inpType;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * Every other field keeps its declared default: nullable, add, edit and list are true, and
	 * flag is false.
	 */
	public Column(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Fields not taken here (add, edit, list, unique, sort, uuid and the others) keep their
	 * declared defaults.
	 */
	public Column(String name, int type, Integer length, Integer scale,
			boolean nullable, String des, String def, boolean pk,
			boolean search, boolean simpleSearch, boolean flag) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.scale = scale;
		this.nullable = nullable;
		this.des = des;
		this.def = def;
		this.pk = pk;
		this.search = search;
		this.simpleSearch = simpleSearch;
		this.flag = flag;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * The containsKey check makes an unmapped code throw a RuntimeException naming the code
	 * instead of returning null.
	 */
	public String getTypeName() {
		if (TypeMappings.JDBC_TYPE_NAMES.containsKey(type)) {
			return TypeMappings.JDBC_TYPE_NAMES.get(type);
		}
		throw new RuntimeException("Not found type name :" + type);
	}

	public boolean isPk() {
		return pk;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

	public Integer getScale() {
		return scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getDef() {
		return def;
	}

	public void setDef(String def) {
		this.def = def;
	}

	public boolean isSearch() {
		return search;
	}

	public void setSearch(boolean search) {
		this.search = search;
	}

	public boolean isSimpleSearch() {
		return simpleSearch;
	}

	public void setSimpleSearch(boolean simpleSearch) {
		this.simpleSearch = simpleSearch;
	}

	public String getListbox() {
		return listbox;
	}

	public void setListbox(String listbox) {
		this.listbox = listbox;
	}

	public String getListboxvalue() {
		return listboxvalue;
	}

	public void setListboxvalue(String listboxvalue) {
		this.listboxvalue = listboxvalue;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public boolean isList() {
		return list;
	}

	public void setList(boolean list) {
		this.list = list;
	}

	public boolean isCheckbox() {
		return checkbox;
	}

	public void setCheckbox(boolean checkbox) {
		this.checkbox = checkbox;
	}

	public boolean isPassword() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	public boolean isUuid() {
		return uuid;
	}

	public void setUuid(boolean uuid) {
		this.uuid = uuid;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	/**
	 * True only for "asc" or "desc" in any case. A null or other sort value gives false, because
	 * equalsIgnoreCase(null) is false.
	 */
	public boolean isOrderBy() {
		if ("asc".equalsIgnoreCase(sort) || "desc".equalsIgnoreCase(sort)) {
			return true;
		}
		return false;
	}

	public boolean isBe() {
		return be;
	}

	public void setBe(boolean be) {
		this.be = be;
	}

	public boolean isTextarea() {
		return textarea;
	}

	public void setTextarea(boolean textarea) {
		this.textarea = textarea;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getSelectsql() {
		return selectsql;
	}

	public void setSelectsql(String selectsql) {
		this.selectsql = selectsql;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getGenFun() {
		// The getter writes to the field: with uuid true and genFun null or empty it stores
		// "SYS_GUID()". The value stays after a later setUuid(false), because nothing clears it.
		if (this.uuid && StringUtils.isEmpty(this.genFun)) {
			this.genFun = "SYS_GUID()";
		}
		return genFun;
	}

	public void setGenFun(String genFun) {
		this.genFun = genFun;
	}

	/**
	 * A null argument leaves the current value unchanged, and a first non-null argument is stored
	 * without a comma. Example: null, then "a", gives "a"; appending "b" gives "a,b"; appending
	 * null keeps "a,b".
	 */
	public void appendDataType(String dataType) {
		if (getDataType() != null) {
			if (dataType != null) {
				setDataType(getDataType() + "," + dataType);
			}
		} else {
			setDataType(dataType);
		}
	}

	/**
	 * Follows the same joining rule as appendDataType. A null msg never adds a comma, and the
	 * first non-null msg becomes the whole value.
	 */
	public void appendMsg(String msg) {
		if (getMsg() != null) {
			if (msg != null) {
				setMsg(getMsg() + "," + msg);
			}
		} else {
			setMsg(msg);
		}
	}

	public String getInpType() {
		return inpType;
	}

	/**
	 * The comparison ignores case and only switches flags on. Calling it with "checkbox" and then
	 * "password" leaves both flags true. Any other value, null included, only sets inpType.
	 */
	public void setInpType(String inpType) {
		this.inpType = inpType;
		if ("checkbox".equalsIgnoreCase(inpType)) {
			setCheckbox(true);
		} else if ("password".equalsIgnoreCase(inpType)) {
			setPassword(true);
		} else if ("textarea".equalsIgnoreCase(inpType)) {
			setTextarea(true);
		}
	}

	@Override
	public String toString() {
		// Only the first seven properties are printed, and the output ends with a space instead of
		// a separator.
		StringBuffer str = new StringBuffer();
		str.append("name=").append(name).append(", ");
		str.append("type=").append(type).append(", ");
		str.append("length=").append(length).append(", ");
		str.append("scale=").append(scale).append(", ");
		str.append("nullable=").append(nullable).append(", ");
		str.append("des=").append(des).append(", ");
		str.append("def=").append(def).append(" ");
		return str.toString();
	}
}
