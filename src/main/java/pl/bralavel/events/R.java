package pl.bralavel.events;

public final class R {
  private R() {}

  public static final class color {
    public static int map_background = 0x7f050221;

    public static int map_border = 0x7f050222;

    public static int map_filter_active = 0x7f050223;

    public static int map_filter_active_border = 0x7f050224;

    public static int map_filter_active_text = 0x7f050225;

    public static int map_filter_background = 0x7f050226;

    public static int map_filter_border = 0x7f050227;

    public static int map_filter_text = 0x7f050228;

    public static int map_filter_text_states = 0x7f050229;

    public static int map_location_background = 0x7f05022a;

    public static int map_screening_background = 0x7f05022b;

    public static int map_secondary_text = 0x7f05022c;

    public static int map_spider_line = 0x7f05022d;

    public static int map_surface = 0x7f05022e;

    public static int map_text = 0x7f05022f;

    private color() {}
  }

  public static final class drawable {
    public static int card_subcategory_background = 0x7f070085;

    public static int event_card_background = 0x7f07009e;

    public static int ic_arrow_back = 0x7f0700a1;

    public static int ic_clock = 0x7f0700ab;

    public static int ic_close = 0x7f0700ad;

    public static int ic_launcher_background = 0x7f0700af;

    public static int ic_launcher_foreground = 0x7f0700b0;

    public static int ic_launcher_monochrome = 0x7f0700b1;

    public static int map_filter_background = 0x7f0700c6;

    public static int map_filter_option = 0x7f0700c7;

    public static int map_list_divider = 0x7f0700c8;

    private drawable() {}
  }

  public static final class id {
    public static int card_back = 0x7f080072;

    public static int card_close = 0x7f080073;

    public static int card_detail = 0x7f080074;

    public static int card_detail_scroll = 0x7f080075;

    public static int card_heading = 0x7f080076;

    public static int card_list = 0x7f080077;

    public static int detail_address = 0x7f0800a9;

    public static int detail_category = 0x7f0800aa;

    public static int detail_description = 0x7f0800ab;

    public static int detail_image = 0x7f0800ac;

    public static int detail_location = 0x7f0800ad;

    public static int detail_location_section = 0x7f0800ae;

    public static int detail_metadata = 0x7f0800af;

    public static int detail_name = 0x7f0800b0;

    public static int detail_prices = 0x7f0800b1;

    public static int detail_subcategories = 0x7f0800b2;

    public static int detail_subcategory_tags = 0x7f0800b3;

    public static int detail_tags = 0x7f0800b4;

    public static int detail_time = 0x7f0800b5;

    public static int event_card = 0x7f0800d5;

    public static int event_filters = 0x7f0800d6;

    public static int filter_all = 0x7f0800df;

    public static int filter_liked = 0x7f0800e0;

    public static int filter_standard = 0x7f0800e1;

    public static int google_map = 0x7f0800f2;

    public static int main_nav_host = 0x7f080129;

    public static int movie_countries = 0x7f08014d;

    public static int movie_directors = 0x7f08014e;

    public static int movie_genres = 0x7f08014f;

    public static int movie_image = 0x7f080150;

    public static int movie_information = 0x7f080151;

    public static int movie_name = 0x7f080152;

    public static int movie_screenings = 0x7f080153;

    public static int movie_year = 0x7f080154;

    public static int row_image = 0x7f0801b1;

    public static int row_meta = 0x7f0801b3;

    public static int row_name = 0x7f0801b4;

    public static int row_prices = 0x7f0801b5;

    public static int row_tags = 0x7f0801b6;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int event_card_row = 0x7f0b002f;

    public static int floating_event_card = 0x7f0b0030;

    public static int fragment_map = 0x7f0b0031;

    public static int fenlario_fragment_web = 0x7f0b0033;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int card_back = 0x7f0f002b;

    public static int card_close = 0x7f0f002c;

    public static int card_detail = 0x7f0f002d;

    public static int card_list_heading = 0x7f0f002e;

    public static int card_prices = 0x7f0f002f;

    public static int card_tags = 0x7f0f0030;

    public static int map_filter_all = 0x7f0f0069;

    public static int map_filter_label = 0x7f0f006a;

    public static int map_filter_liked = 0x7f0f006b;

    public static int map_filter_standard = 0x7f0f006c;

    public static int native_session_error_message = 0x7f0f00c1;

    public static int native_session_error_title = 0x7f0f00c2;

    public static int retry = 0x7f0f00ca;

    private string() {}
  }

  public static final class style {
    public static int Base_KuseEvents_Map = 0x7f100013;

    public static int CardCategoryText = 0x7f100120;

    public static int CardDescription = 0x7f100121;

    public static int CardSecondaryText = 0x7f100122;

    public static int CardSubcategoryTag = 0x7f100123;

    public static int CardText = 0x7f100124;

    public static int CardTitle = 0x7f100125;

    public static int MapFilterOption = 0x7f100129;

    public static int Theme_KuseEvents = 0x7f10022f;

    public static int Theme_KuseEvents_Map = 0x7f100230;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f120000;

    private xml() {}
  }
}
