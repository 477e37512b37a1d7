-- Stand-in data: the two schemas the sample scan job (stubs/data/scan_jobs/scan-local-postgres.json)
-- catalogs, profiles and traces. Run against the test database, e.g.
--   psql -h 127.0.0.1 -U tordetro -d tordetro_test -f stubs/sql/local-postgres-scan.sql
-- Recreated on every run, so the tables' change counters (the scan's last_modified) start afresh.
drop schema if exists scan_sales cascade;
drop schema if exists scan_hr cascade;
create schema scan_sales;
create schema scan_hr;

create table scan_sales.customers (id integer primary key, name varchar(100) not null, email varchar(200));
create table scan_sales.products (id integer primary key, title varchar(100) not null, price numeric(10, 2));
create table scan_sales.orders (
    id integer primary key,
    customer_id integer not null references scan_sales.customers (id),
    product_id integer references scan_sales.products (id),
    ordered_on date
);
create table scan_hr.departments (id integer primary key, name varchar(100) not null);
create table scan_hr.employees (
    id integer primary key,
    department_id integer references scan_hr.departments (id),
    full_name varchar(100) not null
);

insert into scan_sales.customers values (1, 'Ada', 'ada@example.com'), (2, 'Bob', null), (3, 'Cy', 'cy@example.com');
insert into scan_sales.products values (1, 'Lamp', 19.90), (2, 'Desk', 120.00);
insert into scan_sales.orders values (1, 1, 1, '2024-01-05'), (2, 1, 2, '2024-02-11'), (3, 3, 1, '2024-03-20'), (4, 2, null, null);
insert into scan_hr.departments values (1, 'Finance'), (2, 'Research');
insert into scan_hr.employees values (1, 1, 'Dee'), (2, 2, 'Eve'), (3, 2, 'Fay');
