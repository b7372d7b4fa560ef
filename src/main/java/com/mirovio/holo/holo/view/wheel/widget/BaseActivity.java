/*
 * Flattens a nested XML asset into lookup tables for cascading province, city and district wheels.
 * A SAX handler builds province models that hold city models, which hold district names.
 * initProvinceData then copies the names into the provinces array and two maps keyed by name. A
 * subclass fills its first wheel from provinces, looks up cityMap with the chosen province, and
 * looks up districtMap with the chosen city. The maps are not cleared before they are filled.
 */
package com.mirovio.holo.holo.view.wheel.widget;

import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.bean.CityModel;
import com.mirovio.holo.holo.bean.DistrictModel;
import com.mirovio.holo.holo.bean.ProvinceModel;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Base of the screens with province, city and district wheels. initProvinceData() reads the
 * asset province_data.xml (province, city and district elements, each with a name attribute) into
 * the fields below.
 */
public class BaseActivity extends com.mirovio.holo.holo.activity.BaseActivity {

	/** 所有省 */
	protected String[] provinces;
	/** key - 省 value - 市 */
	protected Map<String, String[]> cityMap = new HashMap<String, String[]>();
	/** key - 市 value - 区 */
	protected Map<String, String[]> districtMap = new HashMap<String, String[]>();

	/** 当前省的名称 */
	protected String selectedProvince;
	/** 当前市的名称 */
	protected String selectedCity;
	/** 当前区的名称 */
	protected String selectedDistrict;

	/**
	 * 解析省市区的XML数据. The subclass sets the selection from its wheels.
	 */
	protected void initProvinceData() {
		// Whatever the handler added before an error stays in this list. A file that breaks
		// partway therefore still gives the provinces read up to that point.
		List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
		try {
			InputStream input = getAssets().open("province_data.xml");
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(input, new ProvinceHandler(provinceList));
			} finally {
				// The stream is closed even when the parser throws.
				input.close();
			}
		} catch (Exception e) {
			// The failure is only logged. The tables below are built from whatever the list holds,
			// so they are empty when the asset cannot be opened.
			Logger.error("BaseActivity", "province data not read", e);
		}

		provinces = new String[provinceList.size()];
		for (int i = 0; i < provinceList.size(); i++) {
			ProvinceModel province = provinceList.get(i);
			provinces[i] = province.getName();
			List<CityModel> cityList = province.getCityList();
			String[] cityNames = new String[cityList.size()];
			for (int j = 0; j < cityList.size(); j++) {
				CityModel city = cityList.get(j);
				cityNames[j] = city.getName();
				List<DistrictModel> districtList = city.getDistricts();
				String[] districtNames = new String[districtList.size()];
				for (int k = 0; k < districtList.size(); k++) {
					districtNames[k] = districtList.get(k).getName();
				}
				// The key is the city name alone, so when a city name appears twice, the districts
				// of the last one win.
				districtMap.put(cityNames[j], districtNames);
			}
			cityMap.put(provinces[i], cityNames);
		}
	}

	/** Builds the models from province/city/district elements. */
	private static class ProvinceHandler extends DefaultHandler {
		private final List<ProvinceModel> provinceList;
		private ProvinceModel province;
		private CityModel city;

		ProvinceHandler(List<ProvinceModel> provinceList) {
			this.provinceList = provinceList;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Elements are matched by their qualified name as written in the file.
			if ("province".equals(qName)) {
				province = new ProvinceModel();
				province.setName(attributes.getValue("name"));
				province.setCityList(new ArrayList<CityModel>());
				provinceList.add(province);
			} else if ("city".equals(qName) && province != null) {
				city = new CityModel();
				city.setName(attributes.getValue("name"));
				city.setDistricts(new ArrayList<DistrictModel>());
				province.getCityList().add(city);
			} else if ("district".equals(qName) && city != null) {
				city.getDistricts().add(new DistrictModel(attributes.getValue("name")));
			}
		}
	}
}
