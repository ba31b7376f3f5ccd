/*
 * Builds one instance of each of 36 components from a single AppContext and exposes each through a
 * matching getter and setter pair. All 36 are created eagerly in the constructor, so a registry
 * that exists has every slot filled until a setter changes one. No instance state is shared beyond
 * these fields, and no call order is needed after construction.
 */
package app.crawler;

/**
 * Holds the components created from the application context.
 */
public class ComponentRegistry {

	/**
	 * Every component receives the same appContext reference, and they are built in the order
	 * listed here. If any constructor or factory call throws, the exception leaves this
	 * constructor and no registry is returned.
	 */
	public ComponentRegistry(AppContext appContext) {
		 component01 = new Component01(appContext);
		 component02 = new Component02(appContext);
		 component03 = new Component03(appContext);
		 component04 = new Component04(appContext);
		 component05 = new Component05(appContext);
		 component06 = new Component06(appContext);
		 component07 = new Component07(appContext);
		 component08 = new Component08(appContext);
		 component09 = new Component09(appContext);
		 component10 = new Component10(appContext);
		 // The field is typed Component11 but holds a Component11Impl, so callers of
		 // getComponent11 see it only through the Component11 type.
		 component11 = new Component11Impl(appContext);
		 component12 = new Component12(appContext);
		 component13 = new Component13(appContext);
		 component14 = new Component14(appContext);
		 component15 = new Component15(appContext);
		 // The same pattern applies here: the object is built as Component16Impl and stored and
		 // returned as Component16.
		 component16 = new Component16Impl(appContext);
		 component17 = new Component17(appContext);
		 component18 = new Component18(appContext);
		 // This is the only component obtained through a static factory, Component19.create,
		 // rather than a constructor.
		 component19 = Component19.create(appContext);
		 component20 = new Component20(appContext);
		 component21 = new Component21(appContext);
		 component22 = new Component22(appContext);
		 component23 = new Component23(appContext);
		 component24 = new Component24(appContext);
		 component25 = new Component25(appContext);
		 component26 = new Component26(appContext);
		 component27 = new Component27(appContext);
		 component28 = new Component28(appContext);
		 component29 = new Component29(appContext);
		 component30 = new Component30(appContext);
		 component31 = new Component31(appContext);
		 // The thirty-second slot holds the CrawlCache and keeps its own name in its field and
		 // accessors.
		 crawlCache = new CrawlCache(appContext);
		 component33 = new Component33(appContext);
		 component34 = new Component34(appContext);
		 component35 = new Component35(appContext);
		 component36 = new Component36(appContext);
	}

	/**
	 * The fields are neither final nor volatile, so any setter can replace a component after
	 * construction. The language gives no guarantee that a replacement made on one thread is seen
	 * by another without outside synchronization.
	 */
	private Component01 component01;
	private Component02 component02;
	private Component03 component03;
	private Component04 component04;
	private Component05 component05;
	private Component06 component06;
	private Component07 component07;
	private Component08 component08;
	private Component09 component09;
	private Component10 component10;
	private Component11 component11;
	private Component12 component12;
	private Component13 component13;
	private Component14 component14;
	private Component15 component15;
	private Component16 component16;
	private Component17 component17;
	private Component18 component18;
	private Component19 component19;
	private Component20 component20;
	private Component21 component21;
	private Component22 component22;
	private Component23 component23;
	private Component24 component24;
	private Component25 component25;
	private Component26 component26;
	private Component27 component27;
	private Component28 component28;
	private Component29 component29;
	private Component30 component30;
	private Component31 component31;
	private CrawlCache crawlCache;
	private Component33 component33;
	private Component34 component34;
	private Component35 component35;
	private Component36 component36;

	

	/**
	 * Each getter returns the stored reference itself. Changes made through it therefore act on
	 * the same object the registry holds.
	 */
	public Component01 getComponent01() {
		return component01;
	}

	/**
	 * Setters store whatever they are given, including null, with no check. After
	 * setComponent01(null), getComponent01 returns null.
	 */
	public void setComponent01(Component01 component01) {
		this.component01 = component01;
	}

	public Component02 getComponent02() {
		return component02;
	}

	public void setComponent02(Component02 component02) {
		this.component02 = component02;
	}

	public Component03 getComponent03() {
		return component03;
	}

	public void setComponent03(Component03 component03) {
		this.component03 = component03;
	}

	public Component04 getComponent04() {
		return component04;
	}

	public void setComponent04(Component04 component04) {
		this.component04 = component04;
	}

	public Component05 getComponent05() {
		return component05;
	}

	public void setComponent05(Component05 component05) {
		this.component05 = component05;
	}

	public Component06 getComponent06() {
		return component06;
	}

	public void setComponent06(Component06 component06) {
		this.component06 = component06;
	}

	public Component07 getComponent07() {
		return component07;
	}

	public void setComponent07(Component07 component07) {
		this.component07 = component07;
	}

	public Component08 getComponent08() {
		return component08;
	}

	public void setComponent08(Component08 component08) {
		this.component08 = component08;
	}

	public Component09 getComponent09() {
		return component09;
	}

	public void setComponent09(Component09 component09) {
		this.component09 = component09;
	}

	public Component10 getComponent10() {
		return component10;
	}

	public void setComponent10(Component10 component10) {
		this.component10 = component10;
	}

	/**
	 * The returned value may be any Component11 set through setComponent11, not only the
	 * Component11Impl built in the constructor.
	 */
	public Component11 getComponent11() {
		return component11;
	}

	/**
	 * This accepts any Component11, so a later caller cannot rely on getting a Component11Impl
	 * back.
	 */
	public void setComponent11(Component11 component11) {
		this.component11 = component11;
	}

	public Component12 getComponent12() {
		return component12;
	}

	public void setComponent12(Component12 component12) {
		this.component12 = component12;
	}

	public Component13 getComponent13() {
		return component13;
	}

	public void setComponent13(Component13 component13) {
		this.component13 = component13;
	}

	public Component14 getComponent14() {
		return component14;
	}

	public void setComponent14(Component14 component14) {
		this.component14 = component14;
	}

	public Component15 getComponent15() {
		return component15;
	}

	public void setComponent15(Component15 component15) {
		this.component15 = component15;
	}

	/**
	 * As with component11, the result may be any Component16 that was set, not necessarily a
	 * Component16Impl.
	 */
	public Component16 getComponent16() {
		return component16;
	}

	public void setComponent16(Component16 component16) {
		this.component16 = component16;
	}

	public Component17 getComponent17() {
		return component17;
	}

	public void setComponent17(Component17 component17) {
		this.component17 = component17;
	}

	public Component18 getComponent18() {
		return component18;
	}

	public void setComponent18(Component18 component18) {
		this.component18 = component18;
	}

	/**
	 * This returns whatever Component19.create produced, unless setComponent19 has since replaced
	 * it.
	 */
	public Component19 getComponent19() {
		return component19;
	}

	public void setComponent19(Component19 component19) {
		this.component19 = component19;
	}

	public Component20 getComponent20() {
		return component20;
	}

	public void setComponent20(Component20 component20) {
		this.component20 = component20;
	}

	public Component21 getComponent21() {
		return component21;
	}

	public void setComponent21(Component21 component21) {
		this.component21 = component21;
	}

	public Component22 getComponent22() {
		return component22;
	}

	public void setComponent22(Component22 component22) {
		this.component22 = component22;
	}

	public Component23 getComponent23() {
		return component23;
	}

	public void setComponent23(Component23 component23) {
		this.component23 = component23;
	}

	public Component24 getComponent24() {
		return component24;
	}

	public void setComponent24(Component24 component24) {
		this.component24 = component24;
	}

	public Component25 getComponent25() {
		return component25;
	}

	public void setComponent25(Component25 component25) {
		this.component25 = component25;
	}

	public Component26 getComponent26() {
		return component26;
	}

	public void setComponent26(Component26 component26) {
		this.component26 = component26;
	}

	public Component27 getComponent27() {
		return component27;
	}

	public void setComponent27(Component27 component27) {
		this.component27 = component27;
	}

	public Component28 getComponent28() {
		return component28;
	}

	public void setComponent28(Component28 component28) {
		this.component28 = component28;
	}

	public Component29 getComponent29() {
		return component29;
	}

	public void setComponent29(Component29 component29) {
		this.component29 = component29;
	}

	public Component30 getComponent30() {
		return component30;
	}

	public void setComponent30(Component30 component30) {
		this.component30 = component30;
	}

	public Component31 getComponent31() {
		return component31;
	}

	public void setComponent31(Component31 component31) {
		this.component31 = component31;
	}

	/**
	 * This returns the CrawlCache built from appContext in the constructor, unless setCrawlCache
	 * has replaced it.
	 */
	public CrawlCache getCrawlCache() {
		return crawlCache;
	}

	/**
	 * Only the field changes here. Callers that fetched the previous cache earlier keep their own
	 * reference to it.
	 */
	public void setCrawlCache(CrawlCache crawlCache) {
		this.crawlCache = crawlCache;
	}

	public Component33 getComponent33() {
		return component33;
	}

	public void setComponent33(Component33 component33) {
		this.component33 = component33;
	}

	public Component34 getComponent34() {
		return component34;
	}

	public void setComponent34(Component34 component34) {
		this.component34 = component34;
	}

	public Component35 getComponent35() {
		return component35;
	}

	public void setComponent35(Component35 component35) {
		this.component35 = component35;
	}

	public Component36 getComponent36() {
		return component36;
	}

	/**
	 * The last setter behaves like the others: it overwrites the slot with no null check and no
	 * effect on references already handed out.
	 */
	public void setComponent36(Component36 component36) {
		this.component36 = component36;
	}
}
